/*
 * Holds a general regression model read from PMML-style XML: scalar attributes, common child
 * objects, and lists of predictors, parameters, matrix cells and targets. Each list setter carries
 * a @Path xpath that names a wrapper element and its child element, so the list holds the children
 * directly and no wrapper class exists. The list fields start as empty ArrayLists, so their
 * getters return non-null until a setter stores null. getParameterLabel searches the parameter
 * list by name, and the two names helpers reduce covariates and factors to their names, in order.
 */
package com.qualara.ac.output.xmldata.pmml.generalregression;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.MiningSchema;
import com.qualara.ac.output.xmldata.pmml.common.ModelStats;
import com.qualara.ac.output.xmldata.pmml.dictionary.Extension;
import com.qualara.ac.output.xmldata.pmml.modelexplanation.ModelExplanation;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.ArrayList;
import java.util.List;

@Copyright
public class GeneralRegressionModel
{
    private String functionName;
    private String algorithmName;
    private String targetVariableName;
    private String targetRefCategory; // Target Reference Category
    private String linkFunction;
    private String distribution;
    private String modelType;
    private Extension extension;

    // Elements
    private MiningSchema miningSchema;
    private ModelStats modelStats;
    private ModelExplanation modelExplanation;

    /**
     * Starts empty rather than null; setParameterList replaces the list object itself, so later
     * changes the caller makes to that list show here.
     */
    private List<Parameter> parameterList = new ArrayList<Parameter>();

    // Real structure is like <FactorList> <Predictor > </> </> So this wrapper is needed to make parsing code simple
    private List<Predictor> factorList = new ArrayList<Predictor>();
    private List<Predictor> covariateList = new ArrayList<Predictor>();

    // Real structure <PPMatrix><PPCell/>...</></> So this wrapper is needed to make parsing code simple
    private List<PPCell> pPMatrix = new ArrayList<PPCell>();

    // Real structure <ParamMatrix><PCell/>...</></> So this wrapper is needed to make parsing code simple
    private List<PCell> paramMatrix = new ArrayList<PCell>();

    // Real structure <Targets><Target /></> So this wrapper is needed to make parsing code simple
    private List<Target> targets = new ArrayList<Target>();

    public GeneralRegressionModel()
    {
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    public String getAlgorithmName()
    {
        return algorithmName;
    }

    public void setAlgorithmName(String algorithmName)
    {
        this.algorithmName = algorithmName;
    }

    public String getTargetVariableName()
    {
        return targetVariableName;
    }

    public void setTargetVariableName(String targetVariableName)
    {
        this.targetVariableName = targetVariableName;
    }

    /**
     * The accessor names spell out Reference while the field abbreviates it, so code that looks
     * for getTargetRefCategory will not find it.
     */
    public String getTargetReferenceCategory()
    {
        return targetRefCategory;
    }

    public void setTargetReferenceCategory(String targetRefCategory)
    {
        this.targetRefCategory = targetRefCategory;
    }

    public String getModelType()
    {
        return modelType;
    }

    public void setModelType(String modelType)
    {
        this.modelType = modelType;
    }

    public Extension getExtension()
    {
        return extension;
    }

    public void setExtension(Extension extension)
    {
        this.extension = extension;
    }

    public MiningSchema getMiningSchema()
    {
        return miningSchema;
    }

    public void setMiningSchema(MiningSchema miningSchema)
    {
        this.miningSchema = miningSchema;
    }

    public ModelExplanation getModelExplanation()
    {
        return this.modelExplanation;
    }

    public void setModelExplanation(ModelExplanation modelExplanation)
    {
        this.modelExplanation = modelExplanation;
    }

    public ModelStats getModelStats()
    {
        return this.modelStats;
    }

    public void setModelStats(ModelStats modelStats)
    {
        this.modelStats = modelStats;
    }

    public List<Parameter> getParameterList()
    {
        return this.parameterList;
    }

    /**
     * The xpath is relative to this model's element: each Parameter under ParameterList becomes
     * one entry.
     */
    @Path(xpath = "ParameterList/Parameter")
    public void setParameterList(List<Parameter> parameterList)
    {
        this.parameterList = parameterList;
    }

    /**
     * Linear search that returns the label of the first Parameter whose name equals paramName, so
     * a duplicate name later in the list is never reached. It returns an empty string, not null,
     * when the list is null or nothing matches. For example, with parameters p0 and p1, asking for
     * "p1" checks p0 and then returns p1's label, while asking for "p7" returns "".
     */
    public String getParameterLabel(String paramName)
    {
        if (parameterList != null)
        {
            for (int i = 0; i < parameterList.size(); i++)
            {
                Parameter parameter = parameterList.get(i);
                // Because equals is called on the stored name, a null paramName never matches and
                // ends in the empty-string result.
                if (parameter.getName().equals(paramName))
                {
                    return parameter.getLabel();
                }
            }
        }

        return "";
    }

    public List<Predictor> getFactorList()
    {
        return factorList;
    }

    @Path(xpath = "FactorList/Predictor")
    public void setFactorList(List<Predictor> factorList)
    {
        this.factorList = factorList;
    }

    public List<Predictor> getCovariateList()
    {
        return this.covariateList;
    }

    @Path(xpath = "CovariateList/Predictor")
    public void setCovariateList(List<Predictor> covariateList)
    {
        this.covariateList = covariateList;
    }

    /**
     * Callers must use this exact spelling, getpPMatrix, because it follows the field name
     * pPMatrix rather than a capitalised form.
     */
    public List<PPCell> getpPMatrix()
    {
        return pPMatrix;
    }

    @Path(xpath = "PPMatrix/PPCell")
    public void setpPMatrix(List<PPCell> pPMatrix)
    {
        this.pPMatrix = pPMatrix;
    }

    public List<PCell> getParamMatrix()
    {
        return paramMatrix;
    }

    @Path(xpath = "ParamMatrix/PCell")
    public void setParamMatrix(List<PCell> paramMatrix)
    {
        this.paramMatrix = paramMatrix;
    }

    public List<Target> getTargets()
    {
        return targets;
    }

    @Path(xpath = "Targets/Target")
    public void setTargets(List<Target> targets)
    {
        this.targets = targets;
    }

    /**
     * Copies covariate names into a new list in the same order, so changes to the result leave
     * covariateList untouched; an empty covariate list gives an empty result.
     */
    public List<String> getCovariateListNames()
    {
        List<String> ret = new ArrayList<String>();

        for (int i=0; i<covariateList.size(); i++)
        {
             Predictor covariate = covariateList.get(i);

            ret.add(covariate.getName());
        }

        return ret;
    }


    /**
     * Same projection as getCovariateListNames but over factorList; for example, factors named a
     * and b give [a, b].
     */
    public List<String> getFactorListNames()
    {
        List<String> ret = new ArrayList<String>();

        for (int i=0; i<factorList.size(); i++)
        {
             Predictor factor = factorList.get(i);

            ret.add(factor.getName());
        }

        return ret;
    }

    public String getLinkFunction()
    {
        return linkFunction;
    }

    public void setLinkFunction(String linkFunction)
    {
        this.linkFunction = linkFunction;
    }


    public String getDistribution()
    {
        return distribution;
    }

    public void setDistribution(String distribution)
    {
        this.distribution = distribution;
    }
}
