/*
 * Turns the variable list and job parameters into an `SVMSettings` object. `parse` first checks
 * the target and fills the regression settings with dependent, frequency-weight, factor and
 * covariate indexes. Inputs that are all missing or typeless are left out, and a warning names
 * them. Optional parameters are then read one by one; any parameter that is absent leaves the
 * default set up by the `SVMSettings` constructor. Order matters: the large-p flag is computed
 * from the factors, covariates, target categories and threshold as they stand at that point,
 * before the intercept parameter is read.
 */
package com.qualara.ac.svm.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.acregres.SortOrderType;
import com.qualara.ac.svm.base.SVMMessageService;
import com.qualara.ac.svm.i18n.Messages;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Parses settings.
 * 
 * Builds the SVM settings from the variable list and the parameters.
 * 
 */
public class SVMSettingParser {
    
    public String copyright(){
        return "Copyright Sample Vendor 2011";
    }
    

    /** variable list */
    private VarList varList;
    
    /** parameters */
    private Parameters parameters;
    
    /** parameter parser */
    private ParamParser parser;
    
    /** Service for sending messages */
    private SVMMessageService messageServ = SVMMessageService.getIntance();

    
    /**
     * Constructor which creates settings parser with the given variable list
     * and parameters
     * 
     * @param varList All variables
     * @param parameters Estimation parameters
     */
    public SVMSettingParser(VarList varList, Parameters parameters) {
        this.varList = varList;
        this.parameters = parameters;
        // Every later lookup goes through this parser, which is built from the same parameters
        // stored above.
        parser = ParamParser.getParser(parameters);
    }
    
    /**
     * Create SVM settings object
     * 
     * @return svm setting object
     */
    public SVMSettings parse() {
        // A fresh settings object starts with intercept on and a confidence level of 0.95;
        // `regSettings` is that object's own instance, so edits to it change the result.
        SVMSettings settings = new SVMSettings();
        RegSettings regSettings = settings.getRegSettings();
       
        // target and inputs
        int targetIndex = varList.indexOfTarget();

        // A negative index means the variable list has no target, so the run stops before any
        // target checks.
        if (targetIndex < 0) {
            throw new ACException(ACMessages.METADATA_NO_TARGET, "targetField");
        }

        Variable targetVar = varList.getVar(targetIndex);

        if (targetVar.isAllMissing())
            throw new ACException(Messages.SVM_TARGET_ALL_MISSING_VALUES, targetVar.getName());

        if (targetVar.isConstant())
            throw new ACException(ACMessages.METADATA_TARGET_CONSTANT, targetVar.getName());

        if (targetVar.getMeasureLevel().equals(MeasureLevel.Typeless))
            throw new ACException(Messages.SVM_HAS_TYPELESS_TARGET, targetVar.getName());

        // The category count is stored only when it is above 1, so a categorical target with 0 or
        // 1 categories keeps the default of 1.
        if (targetVar.isCategorical()) {
            int nCats = targetVar.getEncoder().getNumOfCategories();

            if (nCats > 1)
                settings.setNumTargetCats(nCats);
        }

        // Kept in two lists so that all-missing and typeless inputs can each trigger their own
        // error and warning.
        List<String> excludedNames = new ArrayList<String>();
        List<String> excludedNames_typeless = new ArrayList<String>();
        
        List<Variable> predictors = varList.getInputs();
        
        if (predictors.size() < 1) {
            throw new ACException(ACMessages.METADATA_NO_PREDICTOR);
        }

        regSettings.setDependent(varList.indexOfTarget());

        if (varList.indexOfFrequenceWeight() >= 0)
            regSettings.setFrequencyWeightVar(varList.indexOfFrequenceWeight());
        
        // The raw index list is cast to `List<Integer>` through a wildcard so that each element
        // unboxes to an int index.
        for (int index : (List<Integer>) (List<?>) varList.indexesOfInputs()) {
            Variable field = varList.getVar(index);
            
            if(field.isAllMissing()){
                excludedNames.add(field.getName());
                continue;
            }
            
            if (field.getMeasureLevel().equals(MeasureLevel.Typeless)) {
                excludedNames_typeless.add(field.getName());
                continue;
            }
            
            if (field.isCategorical()) {
                // factors
                if (regSettings.getFactors().indexOf(index) == -1 && field.getEncoder().getNumOfCategories() != 0) {
                    regSettings.addFactor(index, field.getEncoder().getNumOfCategories());
                }
            } else {
                // covariates
                if (regSettings.getCovariates().indexOf(index) == -1)
                    regSettings.addCovariate(index);
            }
        }
        
        if(excludedNames.size() > 0 && excludedNames.size() == predictors.size()){
            throw new ACException(Messages.SVM_PREDICTORS_ALL_MISSING_VALUES);
        }
        
        if(excludedNames_typeless.size() > 0 && excludedNames_typeless.size() == predictors.size()){
            throw new ACException(Messages.SVM_PREDICTORS_ALL_TYPELESS);
        }
        
        // Catches mixed cases the two checks above miss: for example, with 3 predictors, 2
        // all-missing and 1 typeless, 2 + 1 = 3 means no usable predictor is left.
        if(excludedNames.size() + excludedNames_typeless.size() == predictors.size()){
            throw new ACException(ACMessages.METADATA_NO_PREDICTOR);
        }
        
        if(excludedNames.size() > 0){
            messageServ.sendWarningMessage(Messages.SVM_HAS_EXCLUDED_PREDICTORS, excludedNames.toString());
        }
        
        if(excludedNames_typeless.size() > 0){
            messageServ.sendWarningMessage(Messages.SVM_HAS_TYPELESS_PREDICTORS, excludedNames_typeless.toString());
        }
        
        settings.setFactorSortOrder(SortOrderType.fromString(parser.getString(ParameterNames.FACTOR_SORTORDER)));

        // The threshold must be set before `setLargeP`, because that method compares the parameter
        // count against it.
        if (parser.hasParam(ParameterNames.THRESHOLD4LARGEP)){
            int largePThreshold = parser.getInt(ParameterNames.THRESHOLD4LARGEP);
            settings.setLargePThreshold(largePThreshold);
        }
            
        // Counts intercept plus factor sizes plus covariates, multiplied by the category count
        // when there are more than 2 categories. Example: 1 + 1500 + 600 = 2101, which exceeds the
        // default of 2000, so the problem is large p. The intercept used here is the constructor
        // default.
        settings.setLargeP();
        
        if (parser.hasParam(ParameterNames.INTERCEPT)) {
            regSettings.setInterceptUse(parser.getBool(ParameterNames.INTERCEPT));
        }

        if (parser.hasParam(ParameterNames.PENALTYFUNCTION)) {
            settings.setPenaltyFunction(PenaltyFunction.fromString(parser.getString(ParameterNames.PENALTYFUNCTION)));
        }

        if (parser.hasParam(ParameterNames.LAMBDA)) {
            Double lambda = parser.getDouble(ParameterNames.LAMBDA);
            if(lambda <= 0.0){
                
            }
            settings.setLambda(lambda);
        }

        if (parser.hasParam(ParameterNames.EPSILON)) {
            Double epsilon = parser.getDouble(ParameterNames.EPSILON);
            if(epsilon <= 0.0){
                
            }
            settings.setEpsilon(epsilon);
        }
        
        // A continuous target is `Continuous`, a target with more than 2 categories is
        // `MultiClass`, and everything else, including exactly 2 categories, stays `Binary`.
        TargetType targetType = TargetType.Binary;
        Variable targVar = varList.getVar(settings.getRegSettings().getDependent());
        boolean isContTarget = targVar.isContinuous();

        if (isContTarget) {
            targetType = TargetType.Continuous;
        } else if (targVar.getEncoder().getNumOfCategories() > 2) {
            targetType = TargetType.MultiClass;
        }

        settings.setTargetType(targetType);

        if (parser.hasParam(ParameterNames.LISTWISTDELET)) {
            Boolean listwise = parser.getBool(ParameterNames.LISTWISTDELET);
            settings.setListwiseDelete(listwise);
        }

        // Eta is read only for a categorical target in a large-p problem; otherwise the default of
        // 2.5 is kept.
        if (parser.hasParam(ParameterNames.ETA) && varList.getTarget().isCategorical() && settings.isLargeP()) {
            Double eta = parser.getDouble(ParameterNames.ETA);
            settings.setEta(eta);
        }

        // The random seed is read only for a continuous target in a large-p problem; otherwise the
        // default seed is kept.
        if (parser.hasParam(ParameterNames.RANDOMSEED) && varList.getTarget().isContinuous() && settings.isLargeP()) {
            Long randomSeed = parser.getLong(ParameterNames.RANDOMSEED);
            settings.setRandomSeed(randomSeed);
        }

        if (parser.hasParam(ParameterNames.COMP_TOLERANCE)) {
            Double tol = parser.getDouble(ParameterNames.COMP_TOLERANCE);
            settings.setComputeTolerance(tol);
        }

        if (parser.hasParam(ParameterNames.IF_EXPORT_ITERATION_HISTORY)) {
            settings.setExportIterHistory(parser.getBool(ParameterNames.IF_EXPORT_ITERATION_HISTORY));
        }

        // The level is given as a whole percentage, for example 90 becomes 0.9. Values outside 1
        // to 99 are ignored, and 0.95 remains.
        if (parser.hasParam(ParameterNames.CILEVEL)) {
            int incConLev = parser.getInt(ParameterNames.CILEVEL);

            if (incConLev >= 1 && incConLev <= 99) {
                double confidenceLevel = (double) incConLev / 100;
                settings.getRegSettings().setConfidenceLevel(confidenceLevel);
            }
        }

        if (parser.hasParam(ParameterNames.IS_DEBUG)) {
            boolean isDebug = parser.getBool(ParameterNames.IS_DEBUG);
            settings.setDebug(isDebug);
        }

        if (parser.hasParam(ParameterNames.IS_CACHED_RECORDS)) {
            boolean isCachedRecords = parser.getBool(ParameterNames.IS_CACHED_RECORDS);
            settings.setCachedRecords(isCachedRecords);
        }

        // Any parameter left unset keeps its `SVMSettings` default in the returned object.
        return settings;
    }
}
