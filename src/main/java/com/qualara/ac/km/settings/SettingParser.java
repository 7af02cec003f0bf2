/*
 * Reads the analytic parameters of a nonparametric (NPDF) lifetime component into a Settings
 * object and rejects bad input with ACException. parse sets the component type and fills the
 * common fields through DPSettingParser.parse. It then runs a fixed sequence of readers, one per
 * parameter; most of them act only when hasParam reports the key, so an absent key leaves whatever
 * Settings already holds. The enum readers map text with fromString and pass verify a condition
 * that is true when mapping failed. Cross-field rules run last, and only when a VarList is
 * supplied.
 */
package com.qualara.ac.km.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.aclifetime.dp.enums.AlgorithmType;
import com.qualara.ac.aclifetime.dp.enums.ComponentType;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.settings.DPSettingParser;
import com.qualara.ac.aclifetime.i18n.DPMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.km.enums.ConsecutiveEstimatesMethods;
import com.qualara.ac.km.enums.ConvergenceChangeType;
import com.qualara.ac.km.enums.ConvergenceCriteria;
import com.qualara.ac.km.enums.FitAlgorithmType;
import com.qualara.ac.km.enums.TestType;
import com.qualara.ac.km.enums.VarianceEstimationMethod;
import com.qualara.analyticframework.api.parameters.Parameters;

import java.util.List;

/**
 * Extends DPSettingParser to reuse its basic parse and the inherited verify helper that every
 * reader below calls.
 */
public class SettingParser extends DPSettingParser {

    /**
     * Mutates the given Settings in place. Because readers run one after another, an exception
     * from a later reader leaves the fields set by earlier readers already written.
     */
    public static void parse(final Settings setting, final Parameters params, final VarList varList) {
        ParamParser paramParser = ParamParser.getParser(params);
        // Non-Parameter Distribution
        setting.setComponentType(ComponentType.NPDF);
        // Basic settings
        DPSettingParser.parse(setting, params, varList);
        // Significance and customPercentileList are read without a hasParam guard, unlike most of
        // the readers that follow.
        verifySignificance(paramParser, setting);
        verifyCustomPercentileList(paramParser, setting);
        verifyTurnbullIntervalFactor(paramParser, setting);
        verifyLagrangeMultiplierFactor(paramParser, setting);
        verifyAbsLogLikehoodEpsilon(paramParser, setting);
        verifyRelLogLikehoodEpsilon(paramParser, setting);
        verifyAbsParameterEstimatesEpsilon(paramParser, setting);
        verifyRelParameterEstimatesEpsilon(paramParser, setting);
        verifyFenchelEpsilon(paramParser, setting);
        verifyMaxIteration(paramParser, setting);
        verifyFitAlgorithm(paramParser, setting);
        verifyConvergenceCriteria(paramParser, setting);
        verifyVarianceEstimation(paramParser, setting);
        verifyGroupComparison(paramParser, setting);
        verifyResamplingDataSetSize(paramParser, setting);
        verifySamplingProbability(paramParser, setting);
        verifyMaxHalvingSteps(paramParser, setting);
        verifyLineSearchEpsilon(paramParser, setting);
        verifyOutputMeanSurvivalTime(paramParser, setting);
        verifyOutputProbabilityDensity(paramParser, setting);
        verifyConsecutiveEstimates(paramParser, setting);
        verifyConvergenceChangeType(paramParser, setting);
        verifyWeightSpecified(paramParser, setting);
        verifyTestType(paramParser, setting);
        verifyPAdjustment(paramParser, setting);
        verifyResampleRandomSeed(paramParser, setting);
        verifyScoreTime(paramParser, setting, varList);

        // Runs after all verify readers. It only stores the lifetable test-point limit and never
        // throws.
        getTestThresholdForLifetable(paramParser, setting);

        if (varList != null) {
            // verifyAllSettings need checking setting.subjectField
            verifyAllSettings(setting, varList);
        }
    }

    private static void verifyConvergenceChangeType(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("convergenceChangeType")) {
            String value = paramParser.getString("convergenceChangeType");
            // An unrecognised string maps to null, which verify rejects, so the setter only ever
            // receives a mapped constant.
            ConvergenceChangeType cc = ConvergenceChangeType.fromString(value);
            verify((cc == null), DPMessages.INVALID_SETTING_IN, "", value, "convergenceChangeType");
            setting.setConvergenceChangeType(cc);
        }
    }

    /**
     * A field index of -1 means the field is not configured. Each rule throws on the first
     * violation, so only one error is reported per call.
     */
    private static void verifyAllSettings(final Settings setting, final VarList varList) {
        // A subject field is allowed only with RECURRENT or AUTO. For example, KM with a subject
        // field configured fails here before any later rule is checked.
        if (-1 != setting.getSubjectFieldIndex() && AlgorithmType.RECURRENT != setting.getAlgorithmType()
                && AlgorithmType.AUTO != setting.getAlgorithmType()) {
            throw new ACException(DPMessages.INVALID_FIELD, "subjectField");
        }

        // Left-censored and interval-censored data both need an end field in addition to the
        // start.
        if (((AlgorithmType.LEFTCENSORED == setting.getAlgorithmType()) || (AlgorithmType.INTERVALCENSORED == setting
                .getAlgorithmType())) && (-1 == setting.getEndFieldIndex())) {
            throw new ACException(DPMessages.EMPTY_VALUE, "endField");
        }

        // KM, LEFTCENSORED and LIFETABLE need some way to mark failures. Either the default status
        // is Failure, or definedStatus lists at least one failure value. A non-Failure default
        // with an empty failure list fails.
        if ((AlgorithmType.KM == setting.getAlgorithmType() || AlgorithmType.LEFTCENSORED == setting.getAlgorithmType() || AlgorithmType.LIFETABLE == setting
                .getAlgorithmType())
                && StatusType.Failure != setting.getDefaultType()
                && 0 == setting.getDefinedStatus().getFValues().size()) {
            throw new ACException(DPMessages.MISSING_DEFINITION_IN, "failure", "definedStatus");
        }

        // RECURRENT needs a subject field and an end or interval field. It excludes both group and
        // strata fields, and a null array and an empty array both count as absent.
        if (AlgorithmType.RECURRENT == setting.getAlgorithmType()) {
            if (-1 == setting.getSubjectFieldIndex()) {
                throw new ACException(DPMessages.EMPTY_VALUE, "subjectField");
            }

            if (-1 == setting.getEndFieldIndex() && -1 == setting.getIntervalFieldIndex()) {
                throw new ACException(DPMessages.MISSING_BOTH_SETTING, "subjectField", "endField", "intervalField with subjectField");
            }

            if (null != setting.getGroupFieldIndexes() && setting.getGroupFieldIndexes().length > 0) {
                throw new ACException(DPMessages.EXCLUSIVE_ERROR, "subjectField", "groupFields");
            }
            if (null != setting.getStrataFieldIndexes() && setting.getStrataFieldIndexes().length > 0) {
                throw new ACException(DPMessages.EXCLUSIVE_ERROR, "subjectField", "strataFields");
            }
        }
    }

    private static void verifyPAdjustment(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("groupComparisonAdjustment")) {
            String value = paramParser.getString("groupComparisonAdjustment");
            // Uses the p-value adjustment enum from the regression package. Unknown names are
            // rejected the same way as the other enum readers.
            PAdjustType pAdjust = PAdjustType.fromString(value);
            verify((pAdjust == null), DPMessages.INVALID_SETTING_IN, "", value, "groupComparisonAdjustment");
            setting.setGroupComparisonAdjustment(pAdjust);
        }
    }

    /**
     * The boolean readers here and below copy the flag as given. The setting changes only when the
     * key is present.
     */
    private static void verifyWeightSpecified(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("weightSpecified")) {
            setting.setWeightSpecified(paramParser.getBool("weightSpecified"));
        }
    }

    private static void verifyTestType(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("testType")) {
            String value = paramParser.getString("testType");
            TestType testType = TestType.fromString(value);
            verify((testType == null), DPMessages.INVALID_SETTING_IN, "", value, "testType");
            setting.setTestType(testType);
        }
    }

    private static void verifyOutputProbabilityDensity(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("outputProbabilityDensity")) {
            setting.setOutputProbabilityDensity(paramParser.getBool("outputProbabilityDensity"));
        }
    }

    private static void verifyOutputMeanSurvivalTime(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("outputMeanSurvivalTime")) {
            setting.setOutputMeanSurvivalTime(paramParser.getBool("outputMeanSurvivalTime"));
        }
    }

    /**
     * The numeric readers from here through turnbullIntervalFactor store values with no range
     * check. For example, a negative maxIteration or a samplingProbability above 1 reaches
     * Settings unchanged.
     */
    private static void verifyLineSearchEpsilon(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("lineSearchEpsilon")) {
            setting.setLineSearchEpsilon(paramParser.getDouble("lineSearchEpsilon"));
        }
    }

    private static void verifyMaxHalvingSteps(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("maxHalvingSteps")) {
            setting.setMaxHalvingSteps(paramParser.getInt("maxHalvingSteps"));
        }
    }

    private static void verifySamplingProbability(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("samplingProbability")) {
            setting.setSamplingProbability(paramParser.getDouble("samplingProbability"));
        }
    }

    private static void verifyResamplingDataSetSize(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("resamplingDataSetSize")) {
            setting.setResamplingDataSetSize(paramParser.getInt("resamplingDataSetSize"));
        }
    }

    private static void verifyGroupComparison(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("groupComparison")) {
            boolean value = paramParser.getBool("groupComparison");
            setting.setGroupComparison(value);
        }
    }

    private static void verifyVarianceEstimation(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("varianceEstimation")) {
            String value = paramParser.getString("varianceEstimation");
            VarianceEstimationMethod varianceEstimation = VarianceEstimationMethod.fromString(value);
            verify((varianceEstimation == null), DPMessages.INVALID_SETTING_IN, "", value, "varianceEstimation");
            setting.setVarianceEstimation(varianceEstimation);
        }
    }

    private static void verifyConvergenceCriteria(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("convergenceCriteria")) {
            List<String> values = paramParser.getStringList("convergenceCriteria");
            // A present key with a null or empty list gets EMPTY_VALUE rather than
            // INVALID_SETTING_IN, so the two errors can be told apart.
            if (null == values || values.isEmpty()) {
                throw new ACException(DPMessages.EMPTY_VALUE, "convergenceCriteria");
            } else {
                // Each recognised entry only switches its flag on; nothing is ever switched off. A
                // list mapping to LOGLIKEHOOD and FENCHEL enables those two flags and leaves the
                // parameter-estimates flag as it was. Duplicates are harmless. An invalid entry
                // throws after earlier entries have already set their flags.
                for (String value : values) {
                    ConvergenceCriteria cc = ConvergenceCriteria.fromString(value);
                    verify((cc == null), DPMessages.INVALID_SETTING_IN, "", value, "convergenceCriteria");
                    if (cc == ConvergenceCriteria.LOGLIKEHOOD) {
                        setting.setLogLikehoodConvergenceEnabled(true);
                    }
                    if (cc == ConvergenceCriteria.PARAMETER) {
                        setting.setParameterEstimatesEnabled(true);
                    }
                    if (cc == ConvergenceCriteria.FENCHEL) {
                        setting.setFenchelOptimalityConditionsEnabled(true);
                    }
                }
            }
        }
    }

    private static void verifyConsecutiveEstimates(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("consecutiveEstimates")) {
            String value = paramParser.getString("consecutiveEstimates");
            // Checked separately so that an empty string reports EMPTY_VALUE instead of an
            // unknown-name error from the fromString path.
            if (null == value || value.isEmpty()) {
                throw new ACException(DPMessages.EMPTY_VALUE, "consecutiveEstimates");
            }
            ConsecutiveEstimatesMethods ce = ConsecutiveEstimatesMethods.fromString(value);
            verify((ce == null), DPMessages.INVALID_SETTING_IN, "", value, "consecutiveEstimates");
            setting.setConsecutiveEstimates(ce);
        }
    }

    private static void verifyFitAlgorithm(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("fitAlgorithm")) {
            String value = paramParser.getString("fitAlgorithm");
            FitAlgorithmType fitAlgorithm = FitAlgorithmType.fromString(value);
            // Rejects names that fromString cannot map, before the fit algorithm is stored.
            verify((fitAlgorithm == null), DPMessages.INVALID_SETTING_IN, "", value, "fitAlgorithm");
            setting.setFitAlgorithmType(fitAlgorithm);
        }
    }

    private static void verifyMaxIteration(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("maxIteration")) {
            // Stored as given with no lower bound.
            setting.setMaxIteration(paramParser.getInt("maxIteration"));
        }
    }

    /**
     * The four epsilon readers copy doubles straight into the matching convergence tolerances.
     */
    private static void verifyAbsLogLikehoodEpsilon(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("absLogLikehoodEpsilon")) {
            setting.setAbsLogLikehoodEpsilon(paramParser.getDouble("absLogLikehoodEpsilon"));
        }
    }

    private static void verifyRelLogLikehoodEpsilon(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("relLogLikehoodEpsilon")) {
            setting.setRelLogLikehoodEpsilon(paramParser.getDouble("relLogLikehoodEpsilon"));
        }
    }

    private static void verifyAbsParameterEstimatesEpsilon(final ParamParser paramParser, final Settings setting) {
        // The parameter key is "absParameterEpsilon" while the setter says ParameterEstimates, so
        // searching by one name will not find the other. relParameterEpsilon follows the same
        // pattern.
        if (paramParser.hasParam("absParameterEpsilon")) {
            setting.setAbsParameterEstimatesEpsilon(paramParser.getDouble("absParameterEpsilon"));
        }
    }

    private static void verifyRelParameterEstimatesEpsilon(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("relParameterEpsilon")) {
            setting.setRelParameterEstimatesEpsilon(paramParser.getDouble("relParameterEpsilon"));
        }
    }

    /**
     * Stored whether or not the FENCHEL criterion is enabled.
     */
    private static void verifyFenchelEpsilon(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("fenchelEpsilon")) {
            setting.setFenchelEpsilon(paramParser.getDouble("fenchelEpsilon"));
        }
    }

    private static void verifyLagrangeMultiplierFactor(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("lagrangeMultiplierFactor")) {
            setting.setLagrangeMultiplierFactor(paramParser.getDouble("lagrangeMultiplierFactor"));
        }
    }

    private static void verifyTurnbullIntervalFactor(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("turnbullIntervalFactor")) {
            setting.setTurnbullIntervalFactor(paramParser.getDouble("turnbullIntervalFactor"));
        }
    }

    private static void verifyCustomPercentileList(final ParamParser paramParser, final Settings setting) {
        // Read even when the key may be absent. A null or empty list leaves the existing
        // percentile list in Settings untouched.
        List<Double> percentiles = paramParser.getDoubleList("customPercentileList");
        if (null != percentiles && !percentiles.isEmpty()) {
            // Copies into a primitive array, keeping list order and any duplicates. Values are not
            // range-checked.
            double[] tmp = new double[percentiles.size()];
            for (int i = 0; i < percentiles.size(); i++) {
                tmp[i] = percentiles.get(i);
            }
            setting.setCustomPercentileList(tmp);
        }
    }

    private static void verifySignificance(final ParamParser paramParser, final Settings setting) {
        // The -1 is only a placeholder and is overwritten on the next line.
        double value = -1D;
        value = paramParser.getDouble("significance");
        // Both bounds are excluded: 0.05 passes, while 0 and 1 fail. NaN also fails, because both
        // comparisons are false and the negation makes the verify condition true.
        verify(!(value > 0D && value < 1D), DPMessages.INVALID_SETTING_RANGE, "", value, "significance", "(0,1)");
        setting.setSignificance(value);
    }

    private static void verifyResampleRandomSeed(final ParamParser paramParser, final Settings setting) {
        // Placeholder only. The setter is reached only inside the hasParam branch, so an absent
        // key keeps the existing seed.
        int value = -1;
        if (paramParser.hasParam("resampleRandomSeed")) {
            value = paramParser.getInt("resampleRandomSeed");
            // Accepts 1 through Integer.MAX_VALUE - 1. For example, 0 fails the first test and
            // 2147483647 fails the second.
            verify((value < 1 || value >= Integer.MAX_VALUE), DPMessages.INVALID_SETTING_RANGE, "", value,
                    "resampleRandomSeed", "(0,Integer.MAX_VALUE)");
            setting.setResampleRandomSeed(value);
        }
    }

    private static void verifyScoreTime(final ParamParser paramParser, final Settings setting, final VarList varList) {
        // The empty-string initial value is never stored. It is replaced by the parameter value or
        // the method returns without setting anything.
        String value = "";
        if (paramParser.hasParam("scoreTime")) {
            value = paramParser.getString("scoreTime");
            // A null value is skipped silently, while an empty string is rejected as an invalid
            // field.
            if (null != value) {
                verify(value.isEmpty(), DPMessages.INVALID_FIELD, "", "scoreTime");
                if (null != varList) {
                    // Type checking happens only when the name resolves in the variable list. A
                    // name with index below 0 passes and is still stored.
                    int index = varList.indexOf(value);
                    if (index >= 0) {
                        Variable var = varList.getVar(index);
                        // The variable must be both numeric and continuous. Failing either test
                        // reports the variable's measure level in the error.
                        verify(!var.isContinuous() || !var.isNumeric(), DPMessages.INVALID_MEASUREMENT, "", var
                                .getMeasureLevel().name(), "scoreTime");
                    }
                }
                setting.setScoreTime(value);
            }
        }
    }

    private static void getTestThresholdForLifetable(final ParamParser paramParser, final Settings setting) {
        if (paramParser.hasParam("maxTestPointsOfLifetable")) {
            // Values of 0 or less are ignored without an error, so the limit in Settings stays at
            // its previous value. For example, 5 is stored and 0 is dropped.
            Integer value = paramParser.getInt("maxTestPointsOfLifetable");
            if (value > 0) {
                setting.setMaxTestPointsOfLifetable(value);
            }
        }
    }
}
