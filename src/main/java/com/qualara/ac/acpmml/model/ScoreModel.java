package com.qualara.ac.acpmml.model;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.common.Header;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.model.bayesnet.ParamLearnMethod;
import com.qualara.ac.acpmml.output.InputDataModelProducer;
import com.qualara.ac.acpmml.output.OutputDataModelProducer;
import com.qualara.ac.acpmml.record.MissingOutlierHandler;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.ac.acpmml.transformations.Transformations;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;

import java.util.List;

/**
 * Mining Scoring model
 */
public interface ScoreModel extends InputDataModelProducer,
        OutputDataModelProducer {
    /**
     * Get scoring settings
     * @return settings
     */
    ScoreSettings getSettings();

    /**
     * Get PMML version
     * @return version string
     */
    String getVersion();

    /**
     * Get PMML header
     * @return header instance
     */
    Header getHeader();

    /**
     * Get variables
     * @return list of variables
     */
    VarList getVarList();

    /**
     * Get transformation dictionary
     * @return transformations
     */
    Transformations getTransformations();

    /**
     * Get local transformations dictionary
     * @return local transformations
     */
    Transformations getLocalTransformations();

    /**
     * Set local transformations
     * @param trans The local transformations
     */
    void setLocalTransformations(Transformations trans);

    /**
     * Get model type
     * @return model type
     */
    ModelType getType();

    /**
     * Get model sub type
     * @return model sub type
     */
    String getSubType();

    /**
     * Get predictors
     * @return list of predictor variables
     */
    List<Variable> getPredictors();

    /**
     * Set predictors
     * @param preditors
     *            list of predictors
     */
    void setPredictors(List<Variable> preditors);

    /**
     * Add predictor
     * @param predictor
     *            the predictor to add
     */
    void addPredictor(Variable predictor);

    /**
     * Get target variable
     * @return target
     */
    Variable getTarget();

    /**
     * Get all target variables
     * @return list of all target variables
     */
    List<Variable> getTargets();

    /**
     * Add target variable
     * @param target
     *            target to add
     */
    void addTarget(Variable target);

    /**
     * Check whether the model has multiple targets
     * @return boolean indicator
     */
    boolean hasMultiTargets();

    /**
     * Get variable by name
     * @param name
     *            variable name
     * @return variable
     */
    Variable getVar(String name);

    /**
     * Get desired result descriptors
     * @return Collection of result descriptor
     */
    List<ScoreResultDescriptor> getResultDescriptors();

    /**
     * Set result descriptors
     * @param descriptors
     *            Collection of result descriptor
     */
    void setResultDescriptors(List<ScoreResultDescriptor> descriptors);

    /**
     * Get model id
     * @return model id
     */
    String getModelId();

    /**
     * Set model id
     * @param id
     *            the model id String
     */
    void setModelId(String id);

    /**
     * Get model name
     * @return model name
     */
    String getModelName();

    /**
     * Set model name
     * @param name
     *            model name
     */
    void setModelName(String name);

    /**
     * Get mining function name
     * @return functionName
     */
    MiningFunction getFunctionName();

    /**
     * Set functionName
     * @param functionName
     *            functionName
     */
    void setFunctionName(MiningFunction functionName);

    /**
     * Get algorithm name
     * @return algorithm name
     */
    String getAlgorithmName();

    /**
     * Set algorithm name
     * @param algorithmName
     *            algorithm name
     */
    void setAlgorithmName(String algorithmName);

    /**
     * Set up the model, this method must be called after the model has finished
     * loading
     * @return true if finish settings successfully
     */
    boolean finishSetup();

    /**
     * This must be called before the model scores
     * @param varList
     *            the var list of input
     * @return true if finish preScore operation successfully
     */
    boolean preScore(VarList varList);

    /**
     * Check whether the model should output the input data in the score result
     * @param flagOfSetttings
     *            the flag from settings
     * @return boolean indicator whether it's to output the input data
     */
    boolean isOutputInputData(boolean flagOfSetttings);

    /**
     * Score on record
     * @param inputRecord
     *            input data record
     * @param isEncoded
     *            flag indicates whether the input data is encoded
     * @return the scoring result
     */
    Record score(Record inputRecord, boolean isEncoded);

    /**
     * Score a set of records
     * @param inputIterator
     *            iterator of input records
     * @param isEncoded
     *            flag indicates whether the input data is encoded
     * @return iterator of scored record
     */
    RecordIterator score(RecordIterator inputIterator, boolean isEncoded);

    /*
     * Members of the nested-model interface: the models of a mining model, of a tree node or of a
     * chain reach the dictionaries, transformations and settings of the models around them.
     */

    /**
     * Get the enclosing model
     * @return the parent model, or null for the top of the nesting
     */
    ScoreModel getParent();

    /**
     * Get the parameter learning method of a Bayesian network model
     * @return the method, or null
     */
    ParamLearnMethod getParamLearnMethod();

    /**
     * Set the parameter learning method of a Bayesian network model
     * @param paramLearnMethod the method
     */
    void setParamLearnMethod(ParamLearnMethod paramLearnMethod);

    /**
     * Get the transformations defined while the model is parsed (e.g. the derived fields of
     * neural inputs)
     * @return the transformations, or null
     */
    Transformations getParsingTransformations();

    /**
     * Set the transformations defined while the model is parsed
     * @param parsingTransDict the transformations
     */
    void setParsingTransformations(Transformations parsingTransDict);

    /**
     * Get the derived fields the model can use as inputs: its own local transformations and those
     * of the models around it
     * @return list of derived variables
     */
    List<TransformVar> getDerivedPredictors();

    /**
     * Get the predictors followed by the derived predictors
     * @return list of variables
     */
    List<Variable> getPossiblePredictors();

    /**
     * Compute the derived fields of the local transformations of this model and the models
     * around it
     * @param record the input record
     * @param isEncoded flag indicates whether the input data is encoded
     * @return the record with the derived values appended
     */
    Record getValuesOfDerivedVars(Record record, boolean isEncoded);

    /**
     * Get the missing value and outlier handler built by finishSetup
     * @return the handler
     */
    MissingOutlierHandler getMissingOutlierHandler();

    /**
     * Check whether scoring computes the derived fields
     * @return boolean indicator
     */
    boolean isComputeDerivedVars();

    /**
     * Set whether scoring computes the derived fields
     * @param isComputeDerivedVars the flag
     */
    void setComputeDerivedVars(boolean isComputeDerivedVars);

    /**
     * Get the PMML Output element of the model
     * @return the output fields, or null
     */
    Output getOutput();

    /**
     * Set the PMML Output element of the model
     * @param output the output fields
     */
    void setOutput(Output output);

    /**
     * Get the importance of the predictors, in predictor order
     * @return list of importance values, or null
     */
    List<Double> getImportance();

    /**
     * Add the importance of the next predictor
     * @param importance the importance value
     */
    void addImportance(double importance);

    /**
     * Check whether the scores of this model must include the probability of every target
     * category, because the model that combines it (e.g. a mining model averaging
     * probabilities) reads them
     * @return boolean indicator
     */
    boolean needProbabilities();
}
