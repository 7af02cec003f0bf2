/*
 * Declares, in one static initializer, every parameter name PRM accepts, each with its type and
 * default. Some also carry a fixed list of allowed strings or numeric settings.
 * getSupportedParameters hands the resulting Parameters to callers. The names here must match
 * those SettingParser reads, letter for letter, including sepLineFiledValue. For distribution and
 * crit4DistSel, the value given right after the name is the same one SettingParser falls back to
 * when the option is null. Among the three convergence switches, only checkParamCrit defaults to
 * true here, which is what verifyConvCrit requires at least one of.
 */
package com.qualara.ac.paramregresmodel.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.IntervalTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Only static members: a single shared generator filled once when the class is loaded.
 */
public class SupportedParameters
{
    /**
     * supportParams create expected parameters for PRM, PRM need setup its parameter 
     * specification here.
     */
    private static final ExpectParamGenerator supportParams = new ExpectParamGenerator();
    static {
        /* beginField */
        supportParams.addStringParam("beginField", "");
        
        /* endField */
        supportParams.addStringParam("endField", "");
        
        /* truncationField */
        supportParams.addStringParam("truncationField", "");

        /* statusField */
        supportParams.addStringParam("statusField", "");

        /* frequencyField */
        supportParams.addStringParam("frequencyField", "");

        /* predictorFields */
        supportParams.addStringListParam("predictorFields");

        /* definedStatus */
        DPUtils.setupDefinedStatusParam(supportParams);
        
        /* statusTreatment */
        supportParams.addStringParam("statusTreatment",
        		StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
        		StatusTreatment.DERIVATION.name().toUpperCase(),
        		StatusTreatment.CONFORMANCE.name().toUpperCase(),
        		StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());
        
        /* intervalTreatment */
        supportParams.addStringParam("intervalTreatment",
        		IntervalTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
        		IntervalTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
        		IntervalTreatment.DISCOVER.name().toUpperCase());

        /* customerFieldsList */
        supportParams.addStringListParam("customerFieldsList");
        
        /* subjectField */
        supportParams.addStringParam("subjectField", "");

        /* isAftWithSubject: an AFT model fitted to data with a subject field (set while comparing it with the frailty model) */
        supportParams.addBoolParam("isAftWithSubject", false);
        
        /* intervalField */
        supportParams.addStringParam("intervalField", "");

        /* numCutpoints */
        supportParams.addIntParam("numCutpoints", 20, 1, 10000, false, true);
        
        /* distribution */
        supportParams.addStringParam("distribution", "Weibull",
        		"Auto", "Exponential", "LogLogistic", "LogNormal", "Weibull");

        /* crit4DistSel */
        supportParams.addStringParam("crit4DistSel", "AIC",
        		"AIC", "AICC", "BIC");
        
        /* featureSelection */
        supportParams.addBoolParam("featureSelection", true);
        
        /* binContinuous */
        supportParams.addBoolParam("binContinuous", false);
        
        /* sigLevel4CI */
        supportParams.addRealParam("sigLevel4CI", 0.05, 0.00, 1.00, false, false);
  
        /* sigLevel4LLRatioTest */
        supportParams.addRealParam("sigLevel4LLRatioTest", 0.05, 0.00, 1.00, false, false);
  
        /* applyGoodnessOfFit */
        supportParams.addBoolParam("applyGoodnessOfFit", true);

        /* initialValues */
        supportParams.addRealListParam("initialValues", true);

        /* maxIterations */
        supportParams.addIntParam("maxIterations", 20, 0, Integer.MAX_VALUE, false, false);

        /* checkObjFunCrit */
        supportParams.addBoolParam("checkObjFunCrit", false);

        /* checkParamCrit */
        supportParams.addBoolParam("checkParamCrit", true);

        /* checkHessianCrit */
        supportParams.addBoolParam("checkHessianCrit", false);

        /* objFunCriteriaChangeType */
        supportParams.addStringParam("objFunCriteriaChangeType", "Absolute");

        /* paramCriteriaChangeType */
        supportParams.addStringParam("paramCriteriaChangeType", "Absolute");

        /* hessianCriteriaChangeType */
        supportParams.addStringParam("hessianCriteriaChangeType", "Absolute");

        /* objFunConverCrit */
        supportParams.addRealParam("objFunConverCrit", 1e-6, 0.0, 1.0, false, false);

        /* paramConverCrit */
        supportParams.addRealParam("paramConverCrit", 1e-6, 0.0, 1.0, false, false);

        /* hessianConverCrit */
        supportParams.addRealParam("hessianConverCrit", 1e-6, 0.0, 1.0, false, false);

        /* displayIterationHistory */
        supportParams.addBoolParam("displayIterationHistory", false);

        /* epsilonAbs */
        supportParams.addRealParam("epsilonAbs", 0.0001, 0.0, 1.0, false, false);

        /* epsilonRel */
        supportParams.addRealParam("epsilonRel", 0.01, 0.0, 1.0, false, false);

        /* defaultSigma */
        supportParams.addBoolParam("defaultSigma", true);
        
        /* theta */
        supportParams.addStringParam("theta", "tenPercent",
        		"tenPercent", "hundredPercent", "onePercent");
        
        /* threshold4PredictorNum */
        supportParams.addIntParam("threshold4PredictorNum", 5000, 1, Integer.MAX_VALUE, false, false);
        
        /* frailtyDistribution */
        supportParams.addStringParam("frailtyDistribution", "Gamma");
        
        /* exportSurvivalCurves */
        supportParams.addBoolParam("exportSurvivalCurves", true);
        
        /* outputCurvePointNum */
        supportParams.addIntParam("outputCurvePointNum", 100, 1, 200, false, true);
        
        /* sepLineField */
        supportParams.addStringParam("sepLineField", "");
        
        /* sepLineReplaceFields */
        setSepLineReplaceValue(supportParams);
        
        /* applySepLineReplace */
        supportParams.addBoolParam("applySepLineReplace", false);
        
        /* namePMMLTime */
        supportParams.addStringParam("namePMMLTime", "");
        
        /* namePMMLSurvival */
        supportParams.addStringParam("namePMMLSurvival", "");
        
        /* namePMMLHazard */
        supportParams.addStringParam("namePMMLHazard", "");
        
        /* isCachedRecords */
        supportParams.addBoolParam("isCachedRecords", false);
    }
    
    /**
     * The static initializer has completed before any call can reach this method, so callers
     * always see the full parameter list.
     */
    public static Parameters getSupportedParameters()
    {
        return supportParams.getParameters();
    }
    
    /**
     * Declares sepLineReplaceFields as a list of structs with two string members. SettingParser
     * casts each element to StructParamValue and reads both members by these exact names.
     */
    private static void setSepLineReplaceValue(ExpectParamGenerator supportParams)
    {
    	// The key spelling "sepLineFiledValue" must stay identical to the one SettingParser looks
    	// up, or the member lookup there will not find it.
    	ExpectParam fieldName    = new ExpectParam("sepLineFieldName", new ExpectStringParam(""), true);
    	ExpectParam fieldValue   = new ExpectParam("sepLineFiledValue", new ExpectStringParam(""), true);
	    
    	ExpectStructParam replaceValItem = new ExpectStructParam(fieldName, fieldValue);
    	// The list is declared from a one-element array holding the struct defined above.
    	ExpectListParam replaceValList = new ExpectListParam(new ParamValue[]{replaceValItem});
    	
    	// Registered under the name SettingParser fetches with parameters.getParameter when
    	// applySepLineReplace is true.
    	supportParams.addExpectParam("sepLineReplaceFields", replaceValList);
    }
}
