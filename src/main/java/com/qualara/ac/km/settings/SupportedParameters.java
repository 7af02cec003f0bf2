/*
 * Declares the parameters the component accepts: allowed string values, numeric defaults and
 * limits, list shapes and booleans. All of them are registered on one ExpectParamGenerator inside
 * a static initializer. getSupportedParameters hands out the Parameters built from that generator.
 * The remaining static methods build standalone ExpectParam entries and set their numeric limits
 * through anonymous subclasses. The defaults registered here equal the field defaults in Settings.
 */
package com.qualara.ac.km.settings;

import com.qualara.ac.acbase.parameter.ExpectParamGenerator;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.enums.StatusTreatment;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.km.enums.ConsecutiveEstimatesMethods;
import com.qualara.ac.km.enums.ConvergenceChangeType;
import com.qualara.ac.km.enums.ConvergenceCriteria;
import com.qualara.ac.km.enums.FitAlgorithmType;
import com.qualara.ac.km.enums.TestType;
import com.qualara.ac.km.enums.VarianceEstimationMethod;
import com.qualara.analyticframework.api.parameters.ParamValue;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectBoolParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectIntParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectListParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectRealParam;
import com.qualara.analyticframework.componentapi.expectedparams.ExpectStringParam;

public class SupportedParameters {

    /**
     * Assigned only in the static block below, which the JVM runs once before the class is first
     * used. Every getSupportedParameters call therefore reads the same generator.
     */
    private static final ExpectParamGenerator supportParams;

    static {
        supportParams = new ExpectParamGenerator();
        // Each enum name passes through toUpperCase, so mixed-case constants such as Hybrid and
        // GeneralizedGreenwood are registered as HYBRID and GENERALIZEDGREENWOOD, while all-caps
        // names stay unchanged. In these string entries, the value right after the name matches
        // the Settings default where one exists, and it appears again among the later values.
        supportParams.addStringParam("algorithm",
                AlgorithmType.LIFETABLE.name().toUpperCase(),
                AlgorithmType.KM.name().toUpperCase(),
                AlgorithmType.LEFTCENSORED.name().toUpperCase(),
                AlgorithmType.LIFETABLE.name().toUpperCase(),
                AlgorithmType.INTERVALCENSORED.name().toUpperCase(),
                AlgorithmType.RECURRENT.name().toUpperCase(),
                AlgorithmType.AUTO.name().toUpperCase());
        supportParams.addStringParam("statusTreatment",
                StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
                StatusTreatment.DERIVATION.name().toUpperCase(),
                StatusTreatment.CONFORMANCE.name().toUpperCase(),
                StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());
        supportParams.addStringParam("groupMissingTreatment",
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.TREATASNEW.name().toUpperCase());
        supportParams.addStringParam("strataMissingTreatment",
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.DISCARD.name().toUpperCase(),
                MissingTreatment.TREATASNEW.name().toUpperCase());
        supportParams.addStringParam("consecutiveEstimates",
                ConsecutiveEstimatesMethods.MAXOFPARAMETERDIFF.name().toUpperCase(),
                ConsecutiveEstimatesMethods.SUMOFPARAMETERDIFF.name().toUpperCase(),
                ConsecutiveEstimatesMethods.MAXOFPARAMETERDIFF.name().toUpperCase());
        supportParams.addStringParam("groupComparisonAdjustment",
                PAdjustType.SEQ_BONFERRONI.name().toUpperCase(),
                PAdjustType.SEQ_BONFERRONI.name().toUpperCase(),
                PAdjustType.LSD.name().toUpperCase(),
                PAdjustType.SEQ_SIDAK.name().toUpperCase());
        supportParams.addStringParam("convergenceChangeType",
                ConvergenceChangeType.RELATIVE.name().toUpperCase(),
                ConvergenceChangeType.ABSOLUTE.name().toUpperCase(),
                ConvergenceChangeType.RELATIVE.name().toUpperCase());
        supportParams.addStringParam("beginField", "");
        supportParams.addStringParam("endField", "");
        supportParams.addStringParam("statusField", "");
        supportParams.addStringParam("frequencyField", "");
        // Lets DPUtils add its own entries to the same generator, after the field-name strings and
        // before the list parameters.
        DPUtils.setupDefinedStatusParam(supportParams);
        supportParams.addStringParam("statusTreatment",
                StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase(),
                StatusTreatment.DERIVATION.name().toUpperCase(),
                StatusTreatment.CONFORMANCE.name().toUpperCase(),
                StatusTreatment.DISCARDCONFLICTRECORD.name().toUpperCase());
        // A list parameter is described by a one-element template array. Here every element of
        // binCutpoints is a real number.
        ExpectListParam listParam =
                new ExpectListParam(new ParamValue[]{new ExpectRealParam()});
        supportParams.addExpectParam(new ExpectParam("binCutpoints", listParam, true));
        supportParams.addIntParam("numCutpoints", 20, 1, 10000, false, true);
        supportParams.addRealParam("maxTime", Double.NaN, 0.0, Double.MAX_VALUE, false, true);
        supportParams.addRealParam("timeStep", Double.NaN, 0.0, Double.MAX_VALUE, false, true);
        supportParams.addRealParam("significance", 0.05, 0.0, 1.0, false, false);
        // This one ExpectListParam instance, with string elements, is passed to both groupFields
        // and strataFields. Reassigning the variable later for convergenceCriteria does not change
        // them, because each ExpectParam already holds its own reference.
        listParam =
                new ExpectListParam(new ParamValue[]{new ExpectStringParam("")});
        supportParams.addExpectParam(new ExpectParam("groupFields", listParam, true));
        supportParams.addExpectParam(new ExpectParam("strataFields", listParam, true));
        supportParams.addStringParam("truncationField", "");
        supportParams.addStringParam("subjectField", "");
        supportParams.addStringParam("intervalField", "");
        // The values 0.0 and 100.0 come before 25, 50 and 75, and those three equal the Settings
        // default percentile list.
        supportParams.addRealListParam("customPercentileList", 0.0, 100.0, 25.0, 50.0, 75.0);
        supportParams.addRealParam("turnbullIntervalFactor", 0.0001, 0.0, 1.0, false, false);
        supportParams.addRealParam("lagrangeMultiplierFactor", 0.1, 0.0, Double.MAX_VALUE, false, false);
        supportParams.addRealParam("absLogLikehoodEpsilon", 1e-05, 0.0, 1.0, false, false);
        supportParams.addRealParam("relLogLikehoodEpsilon", 0.001, 0.0, 1.0, false, false);
        supportParams.addRealParam("absParameterEpsilon", 1e-05, 0.0, 1.0);
        supportParams.addRealParam("relParameterEpsilon", 0.001, 0.0, 1.0, false, false);
        supportParams.addRealParam("fenchelEpsilon", 1e-05, 0.0, 1.0, false, false);
        supportParams.addIntParam("maxIteration", 50, 1, Integer.MAX_VALUE);
        supportParams.addStringParam("fitAlgorithm",
                FitAlgorithmType.Hybrid.name().toUpperCase(),
                FitAlgorithmType.EM.name().toUpperCase(),
                FitAlgorithmType.ICM.name().toUpperCase(),
                FitAlgorithmType.Hybrid.name().toUpperCase());
        // Lists the allowed strings for each element of convergenceCriteria. PARAMETER comes first
        // and is also the only criterion Settings enables by default, through
        // parameterEstimatesEnabled.
        listParam =
                new ExpectListParam(new ParamValue[]{
                new ExpectStringParam(
                ConvergenceCriteria.PARAMETER.name().toUpperCase(),
                ConvergenceCriteria.LOGLIKEHOOD.name().toUpperCase(),
                ConvergenceCriteria.PARAMETER.name().toUpperCase(),
                ConvergenceCriteria.FENCHEL.name().toUpperCase())});
        supportParams.addExpectParam(new ExpectParam("convergenceCriteria", listParam, true));
        supportParams.addStringParam("varianceEstimation",
                VarianceEstimationMethod.GeneralizedGreenwood.name().toUpperCase(),
                VarianceEstimationMethod.HessianMaxtrixInversion.name().toUpperCase(),
                VarianceEstimationMethod.GeneralizedGreenwood.name().toUpperCase());
        supportParams.addBoolParam("groupComparison", true);
        supportParams.addIntParam("resamplingDataSetSize", 5);
        // Declared as a probability from 0.0 to 1.0, while Settings keeps a whole percent.
        // Settings.setSamplingProbability converts between them, so 1.0 becomes 100.
        supportParams.addRealParam("samplingProbability", 1.0, 0.0, 1.0, false, true);
        supportParams.addIntParam("maxHalvingSteps", 10, 2, 20, true, true);
        supportParams.addRealParam("lineSearchEpsilon", 0.25, 0.0, 1.0, false, true);
        supportParams.addBoolParam("outputMeanSurvivalTime", false);
        supportParams.addBoolParam("outputProbabilityDensity", false);
        supportParams.addBoolParam("weightSpecified", false);
        supportParams.addStringParam("testType",
                TestType.MI.name().toUpperCase(),
                TestType.MIDPOINT.name().toUpperCase(),
                TestType.MI.name().toUpperCase());
        supportParams.addIntParam("resampleRandomSeed", 123,
                1, Integer.MAX_VALUE);
        supportParams.addStringParam("scoreTime", true);
    }

    /**
     * Delegates to the generator filled by the static block. Nothing is added here, so the entries
     * are fixed once the class has loaded.
     */
    public static Parameters getSupportedParameters() {
        return supportParams.getParameters();
    }

    /**
     * Builds a boolean entry without a default value, unlike the addBoolParam calls in the static
     * block, which pass one.
     */
    public static ExpectParam newBooleanParameter(String name, boolean optional) {
        return new ExpectParam(name, new ExpectBoolParam(), optional);
    }

    /**
     * The anonymous subclass's instance initializer runs after the ExpectIntParam constructor, so
     * min and max replace whatever that constructor left in minValue and maxValue. Both are
     * captured by the anonymous class, which requires them to be final or effectively final.
     */
    public static ExpectParam newIntParameter(String name, int defaultValue, final int min, final int max, boolean optional) {
        return new ExpectParam(name,
                new ExpectIntParam(defaultValue) {

                    {
                        minValue = min;
                        maxValue = max;
                    }
                }, optional);
    }

    /**
     * Uses the same pattern as the int version: the default goes to the constructor, and the
     * limits are written afterwards. For example, newRealParameter with 0.5, 0.0 and 1.0 yields a
     * real entry holding those three values.
     */
    public static ExpectParam newRealParameter(String name, double defaultValue, final double min, final double max, boolean optional) {
        return new ExpectParam(name,
                new ExpectRealParam(defaultValue) {

                    {
                        minValue = min;
                        maxValue = max;
                    }
                }, optional);
    }

    /**
     * Uses the no-argument ExpectIntParam constructor, so only the limits are set and no default
     * is passed.
     */
    public static ExpectParam newIntParameter(String name, final int min, final int max, boolean optional) {
        return new ExpectParam(name,
                new ExpectIntParam() {

                    {
                        minValue = min;
                        maxValue = max;
                    }
                }, optional);
    }
}
