/*
 * Declares, once at class load, every parameter the SRF component accepts, each with its type and
 * default value, in one shared generator. A single static block fills the generator, and
 * getSupportedParameters hands back what it built. Numeric entries give a default followed by what
 * reads as a lower and upper bound, plus two flags that are handed to the generator unchanged.
 * Parameters that restrict their values to a set of strings take those strings from the enums, so
 * renaming a constant changes the text callers must send.
 */
package com.qualara.ac.srf.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

/**
 * Supported parameters of the SRF component
 *
 */
public class SRFSupportedParameters {
    /**
     * Shared by every caller; it is populated only by the static block below, so every parameter
     * exists before any caller can ask for the set.
     */
    private static final ExpectParamGenerator supportedParams = new ExpectParamGenerator();

    static {
        // Threshold values given here as fractions use the 0.0 to 1.0 range, unlike the percentage
        // parameters further down, which use 0.0 to 100.0.
        supportedParams.addRealParam( "missingValueThreshold",
                0.7, 0.0,
                1.0, true, true );
        supportedParams.addRealParam( "categoryMajorityThreshold",
                0.95, 0.0,
                1.0, false, false);
        // For an int parameter the numbers follow the same pattern: here the default is 49 and the
        // range runs from 2 up to Integer.MAX_VALUE.
        supportedParams.addIntParam( "categoryCountThreshold",
                49, 2,
                Integer.MAX_VALUE, true, true);
        supportedParams.addRealParam( "coefficientThreshold",
                0.05, 0.0,
                1.0, false, false );
        supportedParams.addStringParam( "targetField", "" );
        supportedParams.addStringListParam( "inputFieldList" );
        supportedParams.addStringParam( "frequencyWeightField", "" );
        supportedParams.addStringParam( "regressionWeightField", "" );
        supportedParams.addLongParam( "randomSeed", 123456L,
                Long.MIN_VALUE, Long.MAX_VALUE, false, false);
        supportedParams.addIntParam( "numberOfBaseModels", 100,
                1, 1000, true, true);
        supportedParams.addRealParam( "sizeOfSample", 1.0,
                0.0, 1.0, false, true);
        supportedParams.addBoolParam("handleImbalanceData", false);
        // The default of 0 sits at the lower end of the range, so the number of variables may be
        // left at zero.
        supportedParams.addIntParam( "numberOfVariables", 0,
                0, Integer.MAX_VALUE, true, true);
        supportedParams.addBoolParam("selectVariablesByWeightedSampling", false);
        supportedParams.addIntParam( "sizeOfDataForInMemoryBuilding", 5000,
                1, Integer.MAX_VALUE, true, true);
        supportedParams.addIntParam( "stepSize", 5,
                1, Integer.MAX_VALUE, true, true);
        supportedParams.addRealParam( "percentageOfValidation", 0.5,
                0.0, 1.0, false, true);
        supportedParams.addIntParam( "numberOfBins", 50,
                2, Integer.MAX_VALUE, true, false);
        supportedParams.addBoolParam("stepWise", false);
        supportedParams.addBoolParam("useStopRuleForAccuracry", false);
        supportedParams.addIntParam( "maxTreeDepth", 10,
                1, 20, true, true);
        supportedParams.addBoolParam("usePercentageOfChildNodeSize", false);
        supportedParams.addIntParam( "minChildNodeSize", 1,
                1, Integer.MAX_VALUE, true, false);
        // This value and accuracyLimit are percentages on a 0 to 100 scale, so 1.0 here means one
        // percent, not the whole node.
        supportedParams.addRealParam( "percentageOfChildNodeSize", 1.0,
                0.0, 100.0, false, true);
        supportedParams.addRealParam( "accuracyLimit", 1.0,
                0.0, 100.0, false, true);
        supportedParams.addIntParam( "accuracyTrails", 10,
                0, Integer.MAX_VALUE, false, true);
        supportedParams.addIntParam( "maxNodesNumber", 10000,
                1, Integer.MAX_VALUE, true, false);
        // Takes a list of structs. Each struct has an observed string, a predicted string and a
        // real value, and the value defaults to 1.0.
        supportedParams.addExpectParam( "missingClassifingCost",
                new ExpectListParam( new ParamValue[] { new ExpectStructParam( new ExpectParam( "observed",
                        new ExpectStringParam() ), new ExpectParam( "predicted",
                                new ExpectStringParam() ), new ExpectParam( "value",
                                        new ExpectRealParam( 1.0 ) ) ) } ) );
        // Takes a list of structs, each pairing a targetCategory string with a real probability
        // that defaults to 0.0.
        supportedParams.addExpectParam( "priorityProbability",
                new ExpectListParam( new ParamValue[] { new ExpectStructParam( new ExpectParam( "targetCategory",
                        new ExpectStringParam() ), new ExpectParam( "probability",
                                new ExpectRealParam( 0.0 ) ) ) } ) );
        supportedParams.addBoolParam("adjustPrior", false);
        supportedParams.addBoolParam("predictorContribution", false);
        // Choosing the threshold mode: the default comes from SRFSettingTags, and the accepted
        // strings are the enum constant names. These are matched exactly by
        // SRFWayOfThresholdOfMinimalSupport.fromString, so the text must match a constant name
        // character for character.
        supportedParams.addStringParam("minimalSupportOfCandicatesBy",
                SRFSettingTags.DefaultValue_minimalSupportOfCandicatesBy, SRFWayOfThresholdOfMinimalSupport.Percentage.name(),
                SRFWayOfThresholdOfMinimalSupport.AbsoluateValue.name() );
        // This value applies in Percentage mode, on a 0 to 100 scale; the next parameter holds the
        // absolute count used in AbsoluateValue mode.
        supportedParams.addRealParam( "percentageOfMinimalSupportOfCandicates",
                5.0,
                0.0,
                100.0,
                true, true );
        supportedParams.addIntParam( "thresholdOfMinimalSupportOfCandidateNodes",
                1000,
                0,
                Integer.MAX_VALUE, false, false);
        // Here TopN serves both as the default and as one of the two accepted names; the other is
        // Threshold. The two parameters that follow, numberOfTopInterestingRules and
        // interestingRulesThreshold, supply the value each mode works with.
        supportedParams.addStringParam("reportInterestingRulesBy", ReportInterestingRulesBy.TopN.name(),
                ReportInterestingRulesBy.TopN.name(), ReportInterestingRulesBy.Threshold.name() );
        supportedParams.addIntParam( "numberOfTopInterestingRules",
                5,
                0,
                Integer.MAX_VALUE, false, false);
        supportedParams.addRealParam( "interestingRulesThreshold", 0.9,
                0.0, 1.0, false, false);
        supportedParams.addBoolParam("isInterestingRules", true);
        supportedParams.addIntParam( "maxDepthOfInterestingRules",
                5,
                1,
                Integer.MAX_VALUE, false, false);
        supportedParams.addIntParam( "numberOfNodesToExpand",
                1000, 0,
                Integer.MAX_VALUE, true, false);
        supportedParams.addIntParam( "memorySizeForUseMB",
                300, 10,
                Integer.MAX_VALUE, true, false);
        supportedParams.addIntParam( "memoryForInMemoryBuildMB",
                10, 0,
                100, true, false);
        supportedParams.addIntParam( "optimalPartitionThreshold",
                6, 0,
                10, true, true);
        supportedParams.addIntParam( "taskParallelThreshold",
                128, 0,
                256, true, true);
        supportedParams.addIntParam( "optimalPartitionMaxIteration",
                100,
                20,
                1000, true, true);
    }

    /**
     * Get the supported parameters
     * @return All the supported parameters
     */
    public static Parameters getSupportedParameters() {
        // Returns whatever the generator built from the static block; the entries added above are
        // the ones available.
        return supportedParams.getParameters();
    }

}
