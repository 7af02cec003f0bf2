/*
 * Fills a PRMSettings object from a Parameters set. It first runs the shared DPSettingParser pass,
 * then reads each PRM option by name. Options guarded by hasParam leave whatever PRMSettings
 * already holds when absent, while the string choices fall back to a fixed value when missing.
 * PMML output names are checked against the data model in the VarList and against each other in
 * the order time, survival, hazard, cumulative hazard, each against the names already stored.
 * Separation-line fields are resolved to variable indexes. Three checks then run on the finished
 * settings, and every rejection raises ACException with a Messages key.
 */
package com.qualara.ac.paramregresmodel.settings;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.settings.DPSettingParser;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramregresmodel.base.PRMMessageService;
import com.qualara.ac.paramregresmodel.base.enums.Crit4DistSel;
import com.qualara.ac.paramregresmodel.base.enums.CriteriaChangeType;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.FrailtyDistribution;
import com.qualara.ac.paramregresmodel.i18n.Messages;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.ListParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.parameters.values.StructParamValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility class for parsing PRM settings object.
 */
public class SettingParser extends DPSettingParser
{
    /** Log4j Logger. */
    private static final Logger log = Logger.getLogger(SettingParser.class);

    /** PRM Message service */
    private static PRMMessageService messageServ = PRMMessageService.getInstance();

    /**
     * All core settings are derived from spec object and stored in the targetSetting
     * object.
     *
     * @param targetSetting target setting object to store parsed parameters.
     * @param parameters    parameter specification.
     * @param varList       variable meta data.
     */
    public static void parse(PRMSettings targetSetting,
                             final Parameters parameters,
                             final VarList varList)
    {
        log.trace("+");
        // The parser gives typed access by parameter name. Each hasParam guard below means an
        // absent option skips its setter, so the PRMSettings default stays in force.
        ParamParser parser = ParamParser.getParser(parameters);

        /* set component type */
        targetSetting.setComponentType(ComponentType.PRM);
        
        /* DP parameters parsing */
        DPSettingParser.parse(targetSetting, parameters, varList);
        
        /* autoPRM */
        if (parser.hasParam("autoPRM")) {
            targetSetting.setAutoPRM(parser.getBool("autoPRM"));
        }
        
        /* distribution */
        String distType = parser.getString("distribution");
        // A missing distribution is treated as Weibull. The chain has no final else and equals is
        // case-sensitive, so a value such as "weibull" or any unknown name leaves the distribution
        // type unchanged.
        if (distType == null) {
            distType = "Weibull";
        }
        if (distType.equals("Weibull")) {
            targetSetting.setDistType(DistributionType.WEIBULL);
        } else if (distType.equals("Exponential")) {
            targetSetting.setDistType(DistributionType.EXPONENTIAL);
        } else if (distType.equals("LogNormal")) {
            targetSetting.setDistType(DistributionType.LOGNORMAL);
        } else if (distType.equals("LogLogistic")) {
            targetSetting.setDistType(DistributionType.LOGLOGISTIC);
        } else if (distType.equals("Auto")) {
            targetSetting.setDistType(DistributionType.AUTO);
        }

        /* applyGoodnessOfFit */
        if (parser.hasParam("applyGoodnessOfFit")) {
            targetSetting.setApplyGoodnessOfFit(parser.getBool("applyGoodnessOfFit"));
        }
        
        /* frailtyDistribution */
        String frailtyDistribution = parser.getString("frailtyDistribution");
        // Same pattern as distribution: null becomes Gamma, and any string other than the two
        // names leaves the frailty distribution untouched.
        if (frailtyDistribution == null) {
            frailtyDistribution = "Gamma";
        }
        if (frailtyDistribution.equals("Gamma")) {
            targetSetting.setFrailtyDist(FrailtyDistribution.Gamma);
        } else if (frailtyDistribution.equals("InverseGaussian")) {
            targetSetting.setFrailtyDist(FrailtyDistribution.InverseGaussian);
        }
        
        /* crit4DistSel */
        String crit4DistSel = parser.getString("crit4DistSel");
        // Null and "AIC" both select AIC. The other branches compare against the enum constant
        // names, so the text must match them exactly, e.g. "AICC", and an unmatched value sets
        // nothing.
        if (crit4DistSel == null || crit4DistSel.equals(Crit4DistSel.AIC.name())) {
            targetSetting.setCrit4DistSel(Crit4DistSel.AIC);
        } else if (crit4DistSel.equals(Crit4DistSel.AICC.name())){
            targetSetting.setCrit4DistSel(Crit4DistSel.AICC);
        } else if (crit4DistSel.equals(Crit4DistSel.BIC.name())){
            targetSetting.setCrit4DistSel(Crit4DistSel.BIC);
        }
        
        /* featureSelection */
        if (parser.hasParam("featureSelection")) {
            targetSetting.setFeatureSel(parser.getBool("featureSelection"));
        }
        
        /* binContinuous */
        if (parser.hasParam("binContinuous")) {
            targetSetting.setBinContinuous(parser.getBool("binContinuous"));
        }
        
        /* sigLevel4CI */
        if (parser.hasParam("sigLevel4CI")) {
            targetSetting.setSigLevel4CI(parser.getDouble("sigLevel4CI"));
        }
        
        /* sigLevel4LLRatioTest */
        if (parser.hasParam("sigLevel4LLRatioTest")) {
            targetSetting.setSigLevel4LLRatioTest(parser.getDouble("sigLevel4LLRatioTest"));
        }
        
        
        /* initialValues */
        if (parser.hasParam("initialValues")) {
            // A null or empty list is ignored, so a supplied but empty initialValues behaves as if
            // the option were absent.
            List<Double> initValues = parser.getDoubleList("initialValues");
            if (initValues != null && initValues.size() > 0) {
                targetSetting.setInitialValues((ArrayList<Double>) initValues);
            }
        }
        
        /* maxIterations */
        if (parser.hasParam("maxIterations")) {
            targetSetting.setMaxIteration(parser.getInt("maxIterations"));
        }
        
        /* checkObjFunCrit */
        if (parser.hasParam("checkObjFunCrit")) {
            targetSetting.setCheckObjFunCrit(parser.getBool("checkObjFunCrit"));
        }
        
        /* checkParamCrit */
        if (parser.hasParam("checkParamCrit")) {
            targetSetting.setCheckParamCrit(parser.getBool("checkParamCrit"));
        }

        /* displayIterationHistory */
        if (parser.hasParam("displayIterationHistory")) {
            targetSetting.setDisplayIterationHistory(parser.getBool("displayIterationHistory"));
        }

        /* checkHessianCrit */
        if (parser.hasParam("checkHessianCrit")) {
            targetSetting.setCheckHessianCrit(parser.getBool("checkHessianCrit"));
        }

        /* objFunCriteriaChangeType */
        if (parser.hasParam("objFunCriteriaChangeType")) {
            // Only the enum names "Absolute" and "Relative" change the setting, and any other text
            // leaves it as it was. The parameter and Hessian change types below follow the same
            // rule.
            String objFunCritChangeType = parser.getString("objFunCriteriaChangeType");
            if (objFunCritChangeType.equals(CriteriaChangeType.Absolute.name())) {
                targetSetting.setObjFunCriteriaChangeType(CriteriaChangeType.Absolute);
            } else if (objFunCritChangeType.equals(CriteriaChangeType.Relative.name())) {
                targetSetting.setObjFunCriteriaChangeType(CriteriaChangeType.Relative);
            }
        }

        /* paramCriteriaChangeType */
        if (parser.hasParam("paramCriteriaChangeType")) {
            String paramCriteriaChangeType = parser.getString("paramCriteriaChangeType");
            if (paramCriteriaChangeType.equals(CriteriaChangeType.Absolute.name())) {
                targetSetting.setParamCriteriaChangeType(CriteriaChangeType.Absolute);
            } else if (paramCriteriaChangeType.equals(CriteriaChangeType.Relative.name())) {
                targetSetting.setParamCriteriaChangeType(CriteriaChangeType.Relative);
            }
        }

        /* hessianCriteriaChangeType */
        if (parser.hasParam("hessianCriteriaChangeType")) {
            String hessianCriteriaChangeType = parser.getString("hessianCriteriaChangeType");
            if (hessianCriteriaChangeType.equals(CriteriaChangeType.Absolute.name())) {
                targetSetting.setHessianCriteriaChangeType(CriteriaChangeType.Absolute);
            } else if (hessianCriteriaChangeType.equals(CriteriaChangeType.Relative.name())) {
                targetSetting.setHessianCriteriaChangeType(CriteriaChangeType.Relative);
            }
        }

        /* threshold4PredictorNum */
        if (parser.hasParam("threshold4PredictorNum")) {
            targetSetting.setThreshold4PredictorNum(parser.getInt("threshold4PredictorNum"));
        }

        /* objFunConverCrit */
        if (parser.hasParam("objFunConverCrit")) {
            targetSetting.setObjFunConverCrit(parser.getDouble("objFunConverCrit"));
        }

        /* paramConverCrit */
        if (parser.hasParam("paramConverCrit")) {
            targetSetting.setParamConverCrit(parser.getDouble("paramConverCrit"));
        }

        /* hessianConverCrit */
        if (parser.hasParam("hessianConverCrit")) {
            targetSetting.setHessianConverCrit(parser.getDouble("hessianConverCrit"));
        }
        
        /* epsilonAbs */
        if (parser.hasParam("epsilonAbs")) {
            targetSetting.setEpsilonAbs(parser.getDouble("epsilonAbs"));
        }

        /* epsilonRel */
        if (parser.hasParam("epsilonRel")) {
            targetSetting.setEpsilonRel(parser.getDouble("epsilonRel"));
        }

        /* defaultSigma */
        if (parser.hasParam("defaultSigma")) {
            targetSetting.setDefaultSigma(parser.getBool("defaultSigma"));
        }
        
        /* theta */
        if (parser.hasParam("theta")) {
            // The theta string is stored as given, with no check against a choice list here.
            targetSetting.setDefaultTheta(parser.getString("theta"));
        }
        
        /* numCutpoints */
        if (parser.hasParam("numCutpoints")) {
            targetSetting.setNumCutpoints(parser.getInt("numCutpoints"));
        }
        
        /* outputCurvePointNum */
        if (parser.hasParam("outputCurvePointNum")) {
            targetSetting.setOutputCurvePointNum(parser.getInt("outputCurvePointNum"));
        }

        /* exportSurvivalCurves */
        if (parser.hasParam("exportSurvivalCurves")) {
            targetSetting.setExportSurvivalCurves(parser.getBool("exportSurvivalCurves"));
        }

        /* customerFieldsList */
        if (parser.hasParam("customerFieldsList")) {
            targetSetting.setCustomerFieldsList(parser.getStringList("customerFieldsList"));
        }

        /* isCachedRecords */
        if (parser.hasParam("isCachedRecords")) {
            targetSetting.setCachedRecords(parser.getBool("isCachedRecords"));
        }
        
        /* namePMMLTime */
        if (parser.hasParam("namePMMLTime")) {
            // The time name may coincide with an existing data-model variable, but only if that
            // variable is numeric. With a null varList the data-model check is skipped entirely.
            String timeName = parser.getString("namePMMLTime");
            if (varList != null) {        
                if (varList.contains(timeName)) {
                    if (! varList.getVar(timeName).isNumeric()) {
                        log.error("\nThe name specified for time variable in PMML already exists in the data model "
                        		+ "but it is not numeric.");
                        throw new ACException(Messages.PMML_TIME_NAME);
                    }
                }
            }
            // Stored even when empty. The survival, hazard and cumulative-hazard checks below read
            // it back and treat an empty name as no clash.
            targetSetting.setNamePMMLTime(timeName);
        }
        
        /* namePMMLSurvival */
        if (parser.hasParam("namePMMLSurvival")) {
            // Unlike the time name, the survival name may not match any data-model variable at
            // all, numeric or not.
            String survName = parser.getString("namePMMLSurvival");
            if (varList != null) {        
                if (varList.contains(survName)) {
                    log.error("\nThe name specified for survival in PMML is already used in Data Model.");
                    throw new ACException(Messages.PMML_SURVIVAL_NAME);
                }
            }
            // Compares with the time name stored above, or the PRMSettings default if namePMMLTime
            // was absent. The isEmpty guard means that, for example, time "" and survival "" do
            // not count as a clash.
            if (survName.equals(targetSetting.getNamePMMLTime()) &&
            	! targetSetting.getNamePMMLTime().isEmpty()) {
                log.error("\nThe name specified for survival in PMML is already used in Data Model.");
                throw new ACException(Messages.PMML_SURVIVAL_NAME);
            }
            targetSetting.setNamePMMLSurvival(survName);
        }
        
        /* namePMMLHazard */
        if (parser.hasParam("namePMMLHazard")) {
            // The hazard name is checked against the data model, then the stored time name, then
            // the stored survival name. The first match throws.
            String hazName = parser.getString("namePMMLHazard");
            if (varList != null) {        
                if (varList.contains(hazName)) {
                    log.error("\nThe name specified for hazard in PMML is already used in Data Model.");
                    throw new ACException(Messages.PMML_HAZARD_NAME);
                }
            }
            if (hazName.equals(targetSetting.getNamePMMLTime()) &&
            	! targetSetting.getNamePMMLTime().isEmpty()) {
                log.error("\nThe name specified for hazard in PMML is already used for time.");
                throw new ACException(Messages.PMML_HAZARD_NAME);
            }
            if (hazName.equals(targetSetting.getNamePMMLSurvival()) &&
            	! targetSetting.getNamePMMLSurvival().isEmpty()) {
                log.error("\nThe name specified for hazard in PMML is already used for survival.");
                throw new ACException(Messages.PMML_HAZARD_NAME);
            }
            targetSetting.setNamePMMLHazard(hazName);
        }
        
        /* namePMMLCumulativeHazard */
        if (parser.hasParam("namePMMLCumulativeHazard")) {
        	// The cumulative-hazard name is checked against the data model and the three names
        	// already stored. Every clash uses PMML_HAZARD_NAME.
        	String hazCumName = parser.getString("namePMMLCumulativeHazard");
            if (varList != null) {        
                if (varList.contains(hazCumName)) {
                    log.error("\nThe name specified for hazard in PMML is already used in Data Model.");
                    throw new ACException(Messages.PMML_HAZARD_NAME);
                }
            }
            if (hazCumName.equals(targetSetting.getNamePMMLTime()) &&
            	! targetSetting.getNamePMMLTime().isEmpty()) {
                log.error("\nThe name specified for hazard in PMML is already used for time.");
                throw new ACException(Messages.PMML_HAZARD_NAME);
            }
            if (hazCumName.equals(targetSetting.getNamePMMLSurvival()) &&
            	! targetSetting.getNamePMMLSurvival().isEmpty()) {
                log.error("\nThe name specified for hazard in PMML is already used for survival.");
                throw new ACException(Messages.PMML_HAZARD_NAME);
            }
            if (hazCumName.equals(targetSetting.getNamePMMLHazard()) &&
            	! targetSetting.getNamePMMLHazard().isEmpty()) {
                log.error("\nThe name specified for hazard in PMML is already used for survival.");
                throw new ACException(Messages.PMML_HAZARD_NAME);
            }
            targetSetting.setNamePMMLCumulativeHazard(hazCumName);
        }
        
        /* featureSelFinished */
        if (parser.hasParam("featureSelFinished")) {
            // Parsed before sepLineField on purpose, because the sepLine checks below and
            // verifySepLineRepFields read isFeatureSelFinished.
            boolean isfinished = parser.getBool("featureSelFinished");
            targetSetting.setFeatureSelFinished(isfinished);
        }
        
        /* sepLineField */
        String sepLineFieldName = parser.getString("sepLineField");
        // A missing or empty name skips this block. A null varList also skips it, so no index is
        // stored in either case.
        if (sepLineFieldName != null && !sepLineFieldName.equals("")) {
            if (varList != null) {
                // indexOf gives -1 when the name is not a data-model variable, and that is
                // rejected straight away.
                int index = varList.indexOf(sepLineFieldName); 
                if (index == -1) {
                    // [EXCEPTION] The field specified for sepLine must be a predictor or 
                    // in predictorFields.
                    throw new ACException(Messages.SEP_LINE_NOT_PRED);
                }
                // Linear scan of the predictor indexes already held in targetSetting. Example:
                // index 4 with predictors {1, 4, 7} sets inFlag and stops the loop.
                int[] predIndexes = targetSetting.getPredictorFieldIndexes();
                boolean inFlag = false;
                for (int i: predIndexes) {
                    if (index == i) {
                        inFlag = true;
                        break;
                    }
                }
                // A field outside the predictor indexes is accepted only once feature selection is
                // marked finished.
                if (inFlag == false && ! targetSetting.isFeatureSelFinished()) {
                    // [EXCEPTION] The field specified for sepLine must be a predictor or 
                    // in predictorFields.
                    throw new ACException(Messages.SEP_LINE_NOT_PRED);
                }
                // What is kept is the variable's position in the VarList, not its name.
                targetSetting.setSepLineFiledIndex(index);
            } 
        }
        
        /* applySepLineReplace */
        if (parser.hasParam("applySepLineReplace")) {
        	// The flag is stored even when false. The replacement list is built only when the flag
        	// is true and a sepLineReplaceFields parameter exists.
        	boolean isApply = parser.getBool("applySepLineReplace");
            targetSetting.setApplySepLineReplace(isApply);
            if (isApply) {
                /* sepLineReplaceFields */
            	Parameter param = parameters.getParameter("sepLineReplaceFields");
            	if (param != null) {
		        	// Each list element is read as a struct with the keys sepLineFieldName and
		        	// sepLineFiledValue, which must match the names declared in
		        	// SupportedParameters.
		        	ListParamValue paramValue = param.getValueAs(ListParamValue.class);
		        	Iterator<ParamValue> it = paramValue.iterator();
		        	List<Tuple2<Integer, Double>> replaceList = new ArrayList<Tuple2<Integer, Double>>();
		            while (it.hasNext()) {
		            	// The casts assume every element is a struct whose two members are string
		            	// values. Any other shape fails with ClassCastException.
		            	StructParamValue structParam = (StructParamValue) it.next();
		            	String fieldName = ((StringParamValue) structParam.get("sepLineFieldName").getValue()).getValue();
		            	String fieldValue = ((StringParamValue) structParam.get("sepLineFiledValue").getValue()).getValue();
		            	// An empty field name or value is rejected with the same message key as an
		            	// unknown field.
		            	if (fieldName.equals("") || fieldName == null) {
		                    // [EXCEPTION] The field specified for replacing split line field 
		                    // must be a predictor or in predictorFields.
		                    throw new ACException(Messages.SEP_REP_FIELD_NOT_PRED);
		            	}
		            	if (fieldValue.equals("") || fieldValue == null) {
		                    // [EXCEPTION] The field specified for replacing split line field 
		                    // must be a predictor or in predictorFields.
		                    throw new ACException(Messages.SEP_REP_FIELD_NOT_PRED);
		            	}
		            	// Without a varList no lookup happens, so the pair added below is (-1,
		            	// NaN).
		            	Integer index = -1;
		            	double value = Double.NaN;
		            	if (varList != null) {
			            	if (!varList.contains(fieldName)) {
			                    // [EXCEPTION] The field specified for replacing split line field 
			                    // must be a predictor or in predictorFields.
			                    throw new ACException(Messages.SEP_REP_FIELD_NOT_PRED);
			            	}
			                index = varList.indexOf(fieldName);
			                // For a continuous variable the text is parsed directly, so a
			                // non-numeric value throws NumberFormatException from
			                // Double.parseDouble.
			                if (varList.getVar(fieldName).isContinuous()) {
				                value = Double.parseDouble(fieldValue);
			                } else {
			            		// For a categorical variable the value becomes the position of the
			            		// label in the encoder's value labels. Example: labels [low, mid,
			            		// high] and "mid" give 1.0. A label not in the list is rejected.
			            		if (varList.getVar(fieldName).getEncoder().getValueLabels().contains(fieldValue)) {
			            	        for (int i = 0; i < varList.getVar(fieldName).getEncoder().getValueLabels().size(); i++) {
			            	        	if (fieldValue.equals(varList.getVar(fieldName).getEncoder().getValueLabels().get(i))) {
			            	        		value = (double)i;
			            	        		break;
			            	        	}
			            	        }
			            		} else {
			            			// [EXCEPTION] The field specified for replacing split line field 
			                        // must be a predictor or in predictorFields.
			                        throw new ACException(Messages.SEP_REP_FIELD_NOT_PRED);
			            		}
			                }
		            	}
		            	// Pairs the variable's VarList index with its numeric replacement value,
		            	// which verifySepLineRepFields later matches against the predictor
		            	// indexes.
		            	Tuple2<Integer, Double> tuple2 = new Tuple2<Integer, Double>(index, value);
		            	replaceList.add(tuple2);
		            	
		            }
		        	// Set only when sepLineReplaceFields is present. Otherwise the PRMSettings
		        	// list is left as it was.
		        	targetSetting.setSepLineReplace(replaceList);
            	}
            }
        }
        
        // The checks run only after every option is parsed so they see final values.
        // verifySepLineRepFields relies on the replacement list built above.
        verifyConvCrit(parser, parameters, targetSetting);
        verifyRecStrataFields(parser, parameters, targetSetting);
        verifySepLineRepFields(parser, parameters, targetSetting, varList);
    }
    
    /**
     * Function Name: verifyConvCrit
     * Description: If all the three convergence criterion are selected as false, an exception 
     * will be thrown.
     * @param parser
     * @param parameters
     * @param targetSetting
     */
    private static void verifyConvCrit(ParamParser parser,
                                       final Parameters parameters,
                                       PRMSettings targetSetting)
    {
        // Reads the three flags from the settings, so options that were absent keep their
        // PRMSettings defaults. Example: all three false throws ALL_CRIT_FALSE, and any one true
        // passes.
        boolean checkObjFunCrit = targetSetting.getCheckObjFunCrit();
        boolean checkParamCrit = targetSetting.getCheckParamCrit();
        boolean checkHessianCrit = targetSetting.getCheckHessianCrit();
        if (checkObjFunCrit == false && checkParamCrit == false && checkHessianCrit == false) {
            // [EXCEPTION] At least one convergence criterion to be checked must be true.
            throw new ACException(Messages.ALL_CRIT_FALSE);
        }
    }

    /**
     * Function Name: verifyRecStrataFields
     * Description: If subjectField is specified, will resets the strataFields to null.
     * @param parser
     * @param parameters
     * @param targetSetting
     */
    private static void verifyRecStrataFields(ParamParser parser,
                                              final Parameters parameters,
                                              PRMSettings targetSetting)
    {
        // A subject index of -1 means no subject field. When one is present, any strata are
        // cleared and only a warning is sent, not an error.
        if (targetSetting.getSubjectFieldIndex() != -1 && targetSetting.getStrataFieldIndexes() != null) {
            // If subjectField is specified, will resets the strataFields to null.
            targetSetting.setStrataFieldIndexes(null);
            // [WARNING] The stratification fields are ignored when a subject field is specified.
            messageServ.sendWarningMessage(Messages.STRATA_NOT_FOR_REC);
        }
    }

    /**
     * Function Name: verifySepLineRepFields
     * Description: If applySepLineReplace is true, the fields specified in sepLineReplaceFields parameter 
     * must be a predictor or in predictorFields parameter, if not, an exception will be thrown. 
     * @param parser
     * @param parameters
     * @param targetSetting
     * @param varList
     */
    private static void verifySepLineRepFields(ParamParser parser,
    		                                   final Parameters parameters,
                                               PRMSettings targetSetting,
                                               final VarList varList)
    {
    	// Skipped entirely when replacement is off or no predictor indexes are set.
    	if (targetSetting.isApplySepLineReplace() && targetSetting.getPredictorFieldIndexes() != null) {
    		List<Tuple2<Integer, Double>> sepLineRepFields = targetSetting.getSepLineReplace();
    		// ACUtils.toList turns the int array into a list, so contains can test each tuple's
    		// boxed index.
    		List<Integer> predIndexes = ACUtils.toList(targetSetting.getPredictorFieldIndexes());
    		boolean inFlag = true;
    		// Stops at the first tuple whose variable index is not among the predictors.
    		for (Tuple2<Integer, Double> tuple2 : sepLineRepFields) {
    			if (predIndexes.contains(tuple2.first) == false) {
    				inFlag = false;
    				break;
    			}
    		}
    		// As with sepLineField, a finished feature selection lifts the rule that each
    		// replacement field must be a predictor.
    		if (inFlag == false && ! targetSetting.isFeatureSelFinished()) {
    			System.out.println(predIndexes.toString());
    			throw new ACException(Messages.SEP_REP_FIELD_NOT_PRED);
    		}
    	}
    }
}
