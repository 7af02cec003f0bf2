/*
 * Builds a single table of the parameters registered below, each with a name, a type and a
 * default, and hands it out through getSupportedParameters. Numeric entries pass a default
 * followed by a lower and an upper value and two flags, and each default here lies between its two
 * values. String entries may list allowed choices, and list entries take a struct template of
 * named fields. The static block fills the generator once at class initialization, so it is
 * complete before the getter can run.
 */
package com.qualara.ac.srf.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStructParam;

public class SRFSupportedParameters
{
    public String copyright()
    {
        return "Copyright Example Ltd. 2011";
    }

    /**
     * Shared by the static block and the getter; being final, it is filled once and never
     * replaced.
     */
    private static final ExpectParamGenerator supportedParams = new ExpectParamGenerator();

    static
    {
        supportedParams.addRealParam("missingValueThreshold", .7, .0, 1., true, true);

        supportedParams.addRealParam("categoryMajorityThreshold", .95, .0, 1., false, false);
        // Integer.MAX_VALUE as the upper value leaves this and similar counts with no practical
        // ceiling; 49 is the default and 2 the lower value.
        supportedParams.addIntParam("categoryCountThreshold", 49, 2, Integer.MAX_VALUE, true, true);
        supportedParams.addRealParam("coefficientThreshold", .05, .0, 1., false, false);

        supportedParams.addStringParam("targetField", "");
        supportedParams.addStringListParam("inputFieldList", new String[0]);
        supportedParams.addStringParam("frequencyWeightField", "");
        supportedParams.addStringParam("regressionWeightField", "");

        // randomSeed spans the whole long range, so any seed fits.
        supportedParams.addLongParam("randomSeed", 123456L, Long.MIN_VALUE, Long.MAX_VALUE, false, false);
        supportedParams.addIntParam("numberOfBaseModels", 100, 1, 1000, true, true);
        // sizeOfSample defaults to its upper value 1.0, and numberOfVariables to its lower value
        // 0, so narrowing either range would leave the default outside it.
        supportedParams.addRealParam("sizeOfSample", 1., .0, 1., false, true);
        supportedParams.addBoolParam("handleImbalanceData", false);
        supportedParams.addIntParam("numberOfVariables", 0, 0, Integer.MAX_VALUE, true, true);
        supportedParams.addBoolParam("selectVariablesByWeightedSampling", false);

        supportedParams.addIntParam("sizeOfDataForInMemoryBuilding", 5000, 1, Integer.MAX_VALUE, true, true);
        supportedParams.addIntParam("stepSize", 5, 1, Integer.MAX_VALUE, true, true);
        supportedParams.addRealParam("percentageOfValidation", .5, .0, 1., false, true);
        supportedParams.addIntParam("numberOfBins", 50, 2, Integer.MAX_VALUE, true, false);

        supportedParams.addBoolParam("stepWise", false);
        supportedParams.addBoolParam("useStopRuleForAccuracry", false);
        // Unlike most counts here, maxTreeDepth has a small upper value of 20, with a default of
        // 10.
        supportedParams.addIntParam("maxTreeDepth", 10, 1, 20, true, true);
        supportedParams.addBoolParam("usePercentageOfChildNodeSize", false);
        supportedParams.addIntParam("minChildNodeSize", 1, 1, Integer.MAX_VALUE, true, false);
        supportedParams.addRealParam("percentageOfChildNodeSize", 1., .0, 100., false, true);

        supportedParams.addRealParam("accuracyLimit", 1., .0, 100., false, true);
        supportedParams.addIntParam("accuracyTrails", 10, 0, Integer.MAX_VALUE, false, true);

        supportedParams.addIntParam("maxNodesNumber", 10000, 1, Integer.MAX_VALUE, true, false);
        // Each cost row is a struct with observed and predicted strings and a real value built
        // with 1.0, wrapped in a list so several rows can be given.
        supportedParams.addExpectParam("missingClassifingCost",
                new ExpectListParam(new ParamValue[] { new ExpectStructParam(new Parameter[] { new ExpectParam("observed", new ExpectStringParam()),
                        new ExpectParam("predicted", new ExpectStringParam()), new ExpectParam("value", new ExpectRealParam(1.)) }) }));
        // Prior rows pair a targetCategory string with a probability built with 0.0.
        supportedParams.addExpectParam("priorityProbability",
                new ExpectListParam(new ParamValue[] { new ExpectStructParam(new Parameter[] { new ExpectParam("targetCategory", new ExpectStringParam()),
                        new ExpectParam("probability", new ExpectRealParam(.0)) }) }));
        supportedParams.addBoolParam("adjustPrior", false);

        supportedParams.addBoolParam("predictorContribution", false);

        // The choices come from enum constant names, so renaming Percentage or AbsoluateValue
        // changes the listed strings; the default is taken from SRFSettingTags.
        supportedParams.addStringParam("minimalSupportOfCandicatesBy", SRFSettingTags.DefaultValue_minimalSupportOfCandicatesBy, new String[] {
                SRFWayOfThresholdOfMinimalSupport.Percentage.name(), SRFWayOfThresholdOfMinimalSupport.AbsoluateValue.name() });

        supportedParams.addRealParam("percentageOfMinimalSupportOfCandicates", 5., .0, 100., true, true);
        supportedParams.addIntParam("thresholdOfMinimalSupportOfCandidateNodes", 1000, 0, Integer.MAX_VALUE, false, false);

        // TopN is both the default and the first of the two listed choices.
        supportedParams.addStringParam("reportInterestingRulesBy", ReportInterestingRulesBy.TopN.name(), new String[] { ReportInterestingRulesBy.TopN.name(),
                ReportInterestingRulesBy.Threshold.name() });

        supportedParams.addIntParam("numberOfTopInterestingRules", 5, 0, Integer.MAX_VALUE, false, false);
        supportedParams.addRealParam("interestingRulesThreshold", .9, .0, 1., false, false);
        supportedParams.addBoolParam("isInterestingRules", true);
        supportedParams.addIntParam("maxDepthOfInterestingRules", 5, 1, Integer.MAX_VALUE, false, false);

        supportedParams.addIntParam("numberOfNodesToExpand", 1000, 0, Integer.MAX_VALUE, true, false);

        supportedParams.addIntParam("memorySizeForUseMB", 300, 10, Integer.MAX_VALUE, true, false);
        supportedParams.addIntParam("memoryForInMemoryBuildMB", 10, 0, 100, true, false);
        // cost optimal partition
        supportedParams.addIntParam("optimalPartitionThreshold", 6, 0, 10, true, true);
        // Defaults 128 within 0 to 256 and 100 within 20 to 1000 keep these bounded entries
        // consistent.
        supportedParams.addIntParam("taskParallelThreshold", 128, 0, 256, true, true);
        supportedParams.addIntParam("optimalPartitionMaxIteration", 100, 20, 1000, true, true);

    }

    /**
     * Class initialization finishes the static block before this method can execute, so the result
     * reflects every registration above.
     */
    public static Parameters getSupportedParameters()
    {
        return supportedParams.getParameters();
    }
}
