/*
 * Holds the options of an analysis run as mutable fields with defaults. It extends DPSettings and
 * overrides that class's accessors for the interval field index and the strata missing treatment,
 * so those two values live in this class. Most members are getter and setter pairs that do no
 * validation. Sampling is the exception: it is kept as a whole percentage that can be written as a
 * percent or as a probability, and read back either way. The two isComputeModelTest overloads
 * decide from the group fields whether a model test applies, one from parsed parameters and one
 * from the inherited group field indexes. Every field that has a matching entry in
 * SupportedParameters starts at the default declared there.
 */
package com.qualara.ac.km.settings;

import com.qualara.ac.acbase.parameter.ParamParser;
import com.qualara.ac.aclifetime.dp.enums.MissingTreatment;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acregres.PAdjustType;
import com.qualara.ac.km.enums.ConsecutiveEstimatesMethods;
import com.qualara.ac.km.enums.ConvergenceChangeType;
import com.qualara.ac.km.enums.FitAlgorithmType;
import com.qualara.ac.km.enums.TestType;
import com.qualara.ac.km.enums.VarianceEstimationMethod;

import java.math.BigDecimal;
import java.util.List;

public class Settings extends DPSettings {

    /**
     * Read and written by the overridden strata accessors further down, so code that holds a
     * DPSettings reference gets this value. Defaults to DISCARD, which is the first value declared
     * for strataMissingTreatment.
     */
    private MissingTreatment strataMissingTreatment = MissingTreatment.DISCARD;
    private double significance = 0.05;
    /**
     * Starts at -1, which is not a valid zero-based index. It is exposed through the overridden
     * DPSettings accessors below.
     */
    private int intervalFieldIndex = -1;
    /**
     * Percentiles on a 0 to 100 scale, so 50 is the median. The declared customPercentileList
     * parameter lists the same three values after 0.0 and 100.0.
     */
    private double[] customPercentileList = new double[]{25, 50, 75};
    private FitAlgorithmType fitAlgorithmType = FitAlgorithmType.Hybrid;
    private double turnbullIntervalFactor = 0.0001;
    private double lagrangeMultiplierFactor = 0.1;
    /**
     * Each epsilon default equals the value declared for its parameter. For the parameter-estimate
     * pair, the declared names are absParameterEpsilon and relParameterEpsilon rather than the
     * field names.
     */
    private double absLogLikehoodEpsilon = 1e-05;
    private double relLogLikehoodEpsilon = 0.001;
    private double absParameterEstimatesEpsilon = 1e-05;
    private double relParameterEstimatesEpsilon = 0.001;
    private double fenchelEpsilon = 1e-05;
    /**
     * Nothing here stops zero or negative values. The declared maxIteration entry passes 1 and
     * Integer.MAX_VALUE after its default of 50.
     */
    private int maxIteration = 50;
    // if true, LogLikehoodConvergence is tested, otherwise it's not
    private boolean logLikehoodConvergenceEnabled = false;
    // if true, ParameterEstimatesChange is tested, otherwise it's not
    private boolean parameterEstimatesEnabled = true;
    /**
     * Together with the two flags above, this chooses which convergence tests are on. The defaults
     * leave only the parameter-estimate test enabled, matching PARAMETER, the first value of the
     * convergenceCriteria list parameter.
     */
    private boolean fenchelOptimalityConditionsEnabled = false;
    // used to specify if epsilon in terms of |value2 - value1| or |(value2 - value1)/value2|
    private ConvergenceChangeType convergenceChangeType = ConvergenceChangeType.RELATIVE;
    // used to aggregate consecutive estimates of parameter
    private ConsecutiveEstimatesMethods consecutiveEstimates = ConsecutiveEstimatesMethods.MAXOFPARAMETERDIFF;
    private VarianceEstimationMethod varianceEstimation = VarianceEstimationMethod.GeneralizedGreenwood;
    private boolean groupComparison = true;
    /**
     * The declared resamplingDataSetSize entry gives only the default of 5, and no range is
     * checked here either.
     */
    private int resamplingDataSetSize = 5;
    /**
     * Kept as a whole percent. The default of 100 reads back as probability 1.0, which equals the
     * samplingProbability parameter default.
     */
    private int samplingPercentage = 100;
    private int maxHalvingSteps = 10;
    private double lineSearchEpsilon = 0.25;
    private boolean outputMeanSurvivalTime = false;
    private boolean outputMedianSurvivalTime = false;
    private boolean outputProbabilityDensity = false;
    private boolean weightSpecified = false;
    private TestType testType = TestType.MI;
    private PAdjustType groupComparisonAdjustment = PAdjustType.SEQ_BONFERRONI;
    /**
     * Same fixed value of 123 as the declared resampleRandomSeed default.
     */
    private int resampleRandomSeed = 123;
    /**
     * No entry in SupportedParameters carries this name, so it stays at 500000 unless
     * setMaxTestPointsOfLifetable is called.
     */
    private int maxTestPointsOfLifetable = 500000;
    private String scoreTime = null;

    public Settings() {
        super();
    }

    public double getSignificance() {
        return significance;
    }

    public void setSignificance(double significance) {
        this.significance = significance;
    }

    public FitAlgorithmType getFitAlgorithmType() {
        return fitAlgorithmType;
    }

    public void setFitAlgorithmType(FitAlgorithmType fitAlgorithmType) {
        this.fitAlgorithmType = fitAlgorithmType;
    }

    public double getTurnbullIntervalFactor() {
        return turnbullIntervalFactor;
    }

    public void setTurnbullIntervalFactor(double turnbullIntervalFactor) {
        this.turnbullIntervalFactor = turnbullIntervalFactor;
    }

    public double getLagrangeMultiplierFactor() {
        return lagrangeMultiplierFactor;
    }

    public void setLagrangeMultiplierFactor(double lagrangeMultiplierFactor) {
        this.lagrangeMultiplierFactor = lagrangeMultiplierFactor;
    }

    public double getAbsLogLikehoodEpsilon() {
        return absLogLikehoodEpsilon;
    }

    public void setAbsLogLikehoodEpsilon(double epsilon) {
        this.absLogLikehoodEpsilon = epsilon;
    }

    public double getRelLogLikehoodEpsilon() {
        return relLogLikehoodEpsilon;
    }

    public void setRelLogLikehoodEpsilon(double relLogLikehoodEpsilon) {
        this.relLogLikehoodEpsilon = relLogLikehoodEpsilon;
    }

    public double getRelParameterEstimatesEpsilon() {
        return relParameterEstimatesEpsilon;
    }

    public void setRelParameterEstimatesEpsilon(double relParameterEstimatesEpsilon) {
        this.relParameterEstimatesEpsilon = relParameterEstimatesEpsilon;
    }

    public double getAbsParameterEstimatesEpsilon() {
        return absParameterEstimatesEpsilon;
    }

    public void setAbsParameterEstimatesEpsilon(double parameterEstimatesEpsilon) {
        this.absParameterEstimatesEpsilon = parameterEstimatesEpsilon;
    }

    public double getFenchelEpsilon() {
        return fenchelEpsilon;
    }

    public void setFenchelEpsilon(double fenchelEpsilon) {
        this.fenchelEpsilon = fenchelEpsilon;
    }

    public int getMaxIteration() {
        return maxIteration;
    }

    public void setMaxIteration(int maxIteration) {
        this.maxIteration = maxIteration;
    }

    public VarianceEstimationMethod getVarianceEstimation() {
        return varianceEstimation;
    }

    public void setVarianceEstimation(VarianceEstimationMethod varianceEstimation) {
        this.varianceEstimation = varianceEstimation;
    }

    public boolean getGroupComparison() {
        return groupComparison;
    }

    public void setGroupComparison(boolean groupComparison) {
        this.groupComparison = groupComparison;
    }

    public int getResamplingDataSetSize() {
        return resamplingDataSetSize;
    }

    public void setResamplingDataSetSize(int resamplingDataSetSize) {
        this.resamplingDataSetSize = resamplingDataSetSize;
    }

    /**
     * Divides by 100.0 rather than 100 so the int percentage becomes a fraction instead of
     * truncating to zero. For example, 25 gives 0.25 and the default 100 gives 1.0.
     */
    public double getSamplingProbability() {
        return samplingPercentage / 100.0;
    }

    public int getSamplingPercentage() {
        return samplingPercentage;
    }

    public void setSamplingProbability(double samplingProbability) {
        // Flooring drops anything below one whole percent, so a probability does not always
        // round-trip. For example, 0.257 stores 25 and reads back as 0.25. The scaling by 100 is
        // done in decimal, so 0.29 stores 29. Values outside 0 to 1 are not checked
        // here.
        this.samplingPercentage = (int) Math.floor(
                BigDecimal.valueOf(samplingProbability).movePointRight(2).doubleValue());
    }

    /**
     * Stores the value as given, with no range check. For example, 50 reads back as 0.5 from
     * getSamplingProbability.
     */
    public void setSamplingPercentage(int samplingPercentage) {
        this.samplingPercentage = samplingPercentage;
    }

    public int getMaxHalvingSteps() {
        return maxHalvingSteps;
    }

    public void setMaxHalvingSteps(int maxHalvingSteps) {
        this.maxHalvingSteps = maxHalvingSteps;
    }

    public double getLineSearchEpsilon() {
        return lineSearchEpsilon;
    }

    public void setLineSearchEpsilon(double lineSearchEpsilon) {
        this.lineSearchEpsilon = lineSearchEpsilon;
    }

    public boolean isOutputMeanSurvivalTime() {
        return outputMeanSurvivalTime;
    }

    public void setOutputMeanSurvivalTime(boolean outputMeanSurvivalTime) {
        this.outputMeanSurvivalTime = outputMeanSurvivalTime;
    }

    public boolean isOutputProbabilityDensity() {
        return outputProbabilityDensity;
    }

    public void setOutputProbabilityDensity(boolean outputProbabilityDensity) {
        this.outputProbabilityDensity = outputProbabilityDensity;
    }

    /**
     * Overrides the inherited accessor so reads come from this class's own field, which starts at
     * -1.
     */
    @Override
    public int getIntervalFieldIndex() {
        return intervalFieldIndex;
    }

    @Override
    public void setIntervalFieldIndex(int intervalFieldIndex) {
        this.intervalFieldIndex = intervalFieldIndex;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that edits its entries changes
     * these settings. The setter likewise keeps the caller's array reference.
     */
    public double[] getCustomPercentileList() {
        return customPercentileList;
    }

    public void setCustomPercentileList(double[] customPercentileList) {
        this.customPercentileList = customPercentileList;
    }

    public boolean getWeightSpecified() {
        return weightSpecified;
    }

    public void setWeightSpecified(boolean weightSpecified) {
        this.weightSpecified = weightSpecified;
    }

    public boolean isLogLikehoodConvergenceEnabled() {
        return logLikehoodConvergenceEnabled;
    }

    public void setLogLikehoodConvergenceEnabled(boolean logLikehoodEnabled) {
        this.logLikehoodConvergenceEnabled = logLikehoodEnabled;
    }

    public boolean isParameterEstimatesEnabled() {
        return parameterEstimatesEnabled;
    }

    public void setParameterEstimatesEnabled(boolean parameterEstimatesEnabled) {
        this.parameterEstimatesEnabled = parameterEstimatesEnabled;
    }

    public boolean isFenchelOptimalityConditionsEnabled() {
        return fenchelOptimalityConditionsEnabled;
    }

    public void setFenchelOptimalityConditionsEnabled(boolean fenchelOptimalityConditionsEnabled) {
        this.fenchelOptimalityConditionsEnabled = fenchelOptimalityConditionsEnabled;
    }

    public ConvergenceChangeType getConvergenceChangeType() {
        return convergenceChangeType;
    }

    public void setConvergenceChangeType(
            ConvergenceChangeType convergenceChangeType) {
        this.convergenceChangeType = convergenceChangeType;
    }

    /**
     * Paired with the overridden setter below, so the inherited accessors act on this class's
     * field instead.
     */
    @Override
    public MissingTreatment getStrataMissingTreatment() {
        return strataMissingTreatment;
    }

    @Override
    public void setStrataMissingTreatment(MissingTreatment strataMissingTreatment) {
        this.strataMissingTreatment = strataMissingTreatment;
    }

    public ConsecutiveEstimatesMethods getConsecutiveEstimates() {
        return consecutiveEstimates;
    }

    public void setConsecutiveEstimates(ConsecutiveEstimatesMethods consecutiveEstimates) {
        this.consecutiveEstimates = consecutiveEstimates;
    }

    public TestType getTestType() {
        return testType;
    }

    public void setTestType(TestType testType) {
        this.testType = testType;
    }

    /**
     * Returns true when parser is null, without checking anything else. Otherwise it reads the
     * groupFields list and returns false when that list is null or empty. For example, a single
     * entry gives true and an empty list gives false.
     */
    public boolean isComputeModelTest(ParamParser parser) {
        if (parser != null) {
            List<String> groups = parser.getStringList("groupFields");
            if (groups == null || groups.size() < 1) {
                return false;
            }
        }
        return true;
    }

    public PAdjustType getGroupComparisonAdjustment() {
        return groupComparisonAdjustment;
    }

    public void setGroupComparisonAdjustment(PAdjustType groupComparisonAdjustment) {
        this.groupComparisonAdjustment = groupComparisonAdjustment;
    }

    /**
     * Same rule as the parser overload, applied to the group field indexes inherited from
     * DPSettings. A null or zero-length array gives false, and an array holding one index gives
     * true.
     */
    public boolean isComputeModelTest() {
        int[] groups = getGroupFieldIndexes();
        if (groups == null || groups.length < 1) {
            return false;
        }
        return true;
    }

    public void setResampleRandomSeed(int value) {
        this.resampleRandomSeed = value;
    }

    public int getResampleRandomSeed() {
        return this.resampleRandomSeed;
    }

    public String getScoreTime() {
        return scoreTime;
    }

    public void setScoreTime(String scoreTime) {
        this.scoreTime = scoreTime;
    }

    public int getMaxTestPointsOfLifetable() {
        return this.maxTestPointsOfLifetable;
    }

    public void setMaxTestPointsOfLifetable(int maxTestPointsOfLifetable) {
        this.maxTestPointsOfLifetable = maxTestPointsOfLifetable;
    }
}
