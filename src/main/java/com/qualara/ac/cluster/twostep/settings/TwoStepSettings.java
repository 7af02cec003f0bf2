/*
 * Holds every two-step option as a mutable field, each with its default set in the initializer,
 * together with the field layout the model works over. The layout is kept in three arrays:
 * continuous positions, categorical positions, and the cumulative category counts that
 * setCatVarIndex derives from the VarList encoders, so the categorical indices can only be set
 * once the VarList is ready. The getters return the stored arrays and map themselves, not copies,
 * so a caller that changes them changes the settings. Objects built from the layout, such as the
 * Distance from createDistance, keep the arrays current when they were built; a later set call
 * replaces the arrays here but not in them.
 */
package com.qualara.ac.cluster.twostep.settings;

import com.qualara.ac.accode.ACMessageService;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.FilteringReasons;
import com.qualara.ac.cluster.twostep.model.dist.Distance;
import com.qualara.ac.cluster.twostep.model.dist.EuclideanDist;
import com.qualara.ac.cluster.twostep.model.dist.LogLikelihoodDist;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All settings of two-step clustering, filled by SettingParser from the parameters, and the
 * variables the model uses: positions in the VarList of the continuous and the categorical
 * fields (continuous first wherever the two are laid end to end).
 */
public class TwoStepSettings {
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    /**
     * A leaf entry is an outlier candidate only when it has fewer cases than this share of the
     * largest leaf entry (and fewer than outlierDef).
     */
    private static final double OUTLIER_DEF_PERCENT = 0.25;

    /**
     * Read for category counts by setCatVarIndex and getParameterNum, and never replaced.
     */
    private final VarList varList;
    /**
     * Both index arrays start empty and their setters turn null into an empty array, so the field
     * counts below are always defined.
     */
    private int[] contVarIndex = new int[0];
    private int[] catVarIndex = new int[0];
    /** Cumulative category counts of the categorical fields; worked out from catVarIndex. */
    private int[] catVarCntIndex = new int[0];
    /**
     * Has no default: it stays null until set, and its setter keeps null as given.
     */
    private int[] standardizeVarIndex;
    /** Why each field left out of the model was left out, by field name. */
    private final Map<String, FilteringReasons> filteringReasons = new LinkedHashMap<String, FilteringReasons>();
    /** Position in the VarList of the frequency weight field; -1 for none. */
    private int frequencyWeightField = -1;
    /** Position in the VarList of the analysis weight field; -1 for none. */
    private int analysisWeightField = -1;
    /** Position in the VarList of the record ID field; -1 for none. */
    private int identityField = -1;
    /** Memory for the CF tree, in megabytes. */
    private long mainMem = 512;
    private boolean delayedSplit = true;
    /** Share of mainMem for entries set aside instead of splitting a node. */
    private double space4DelayedSplit = 0.1;
    private boolean outlierHandling = true;
    /** Share of mainMem for outlier candidates. */
    private double space4Outliers = 0.2;
    /**
     * Leaf entries with fewer cases than this (and than getOutlierDefPercent of the largest) are
     * outlier candidates.
     */
    private int outlierDef = 10;
    private DistMeasure distMeasure = DistMeasure.LOGLIKELIHOOD;
    /** Initial tightness threshold of the CF tree. */
    private double initThreshold = 0.0;
    /**
     * With the defaults 8, 8 and 3, the tree holds at most 8 times 8 squared = 512 leaf entries
     * (see getMaxLeafEntries).
     */
    private int maxEntNonLeaf = 8;
    private int maxEntLeaf = 8;
    private int maxTreeHeight = 3;
    /** Added to each variance in the log-likelihood, so a zero variance stays finite. */
    private double constantDeltaK = 0.01;
    private Criterion criterion = Criterion.BIC;
    private FeatureImpoMethod featureImpoMethod = FeatureImpoMethod.CRITERION;
    private double sigLevel = 0.05;
    private boolean autoCluster = true;
    private AutoClusteringMethod autoClusteringMethod = AutoClusteringMethod.MINIMUM;
    private long maxClusterNum = 15;
    private long minClusterNum = 2;
    private long fixedClusterNum = 5;
    private ClusterLabel clusterLabel = ClusterLabel.STRING;
    /**
     * PMMLExporter.getClusterLabel joins this to the 1-based number with a hyphen.
     */
    private String clusterLabelPrefix = "cluster";
    private boolean featureFiltering = true;
    private boolean adaptiveFeatureSelection = true;
    private int discardFeatureNumber = 1;
    private double minFrequency = 0.5;
    private double featureMisPercent = 0.7;
    private double oneCatLargePercent = 0.95;
    private int excludeNumCategories = 24;
    private double coefRange = 0.05;
    private long minSubClusters = 500;
    private long maxDataPointsCFHAC = 50000;
    private long maxDataPointsMatrixHAC = 5000;
    private double topPercentOutliers = 0.05;
    private long extremeOutlierClusters = 20;
    private boolean useRandomSeed = true;
    private int randomSeed = 123456;
    /** Number of cases read; 0 while unknown. */
    private long numOfCases = 0;
    /**
     * Null until set; hasMsgService tells whether one is present.
     */
    private ACMessageService msgService = null;

    /**
     * Only the VarList is fixed here; every other setting keeps its default until its setter runs.
     */
    public TwoStepSettings(VarList varList) {
        this.varList = varList;
    }

    public int[] getContVarIndex() {
        return contVarIndex;
    }

    public void setContVarIndex(int[] contVarIndex) {
        // Null becomes an empty array, so getNumConts gives 0 and getFeaturesIndex still works.
        // Unlike setCatVarIndex, this derives nothing.
        this.contVarIndex = contVarIndex == null ? new int[0] : contVarIndex;
    }

    public int[] getCatVarIndex() {
        return catVarIndex;
    }

    /**
     * Also works out the cumulative category counts: 3 and 2 categories give {3, 5}.
     */
    public void setCatVarIndex(int[] catVarIndex) {
        // Each call rebuilds catVarCntIndex from scratch, reading the category count of every
        // field from its encoder in the VarList.
        this.catVarIndex = catVarIndex == null ? new int[0] : catVarIndex;
        catVarCntIndex = new int[this.catVarIndex.length];
        int total = 0;
        for (int i = 0; i < this.catVarIndex.length; i++) {
            total += varList.getVar(this.catVarIndex[i]).getEncoder().getNumOfCategories();
            // Entry c is the end offset of field c in a concatenated category array, and its start
            // is entry c - 1, or 0 for the first field: with {3, 5}, field 1 spans positions 3 and
            // 4.
            catVarCntIndex[i] = total;
        }
    }

    public int[] getCatVarCntIndex() {
        return catVarCntIndex;
    }

    public int getNumConts() {
        return contVarIndex.length;
    }

    public int getNumCats() {
        return catVarIndex.length;
    }

    /**
     * The positions of the fields a record is read over: the continuous ones, then the
     * categorical ones.
     */
    public int[] getFeaturesIndex() {
        // Builds a new array on every call, so callers may change it: continuous {4, 7} and
        // categorical {2} give {4, 7, 2}.
        int[] result = new int[contVarIndex.length + catVarIndex.length];
        System.arraycopy(contVarIndex, 0, result, 0, contVarIndex.length);
        System.arraycopy(catVarIndex, 0, result, contVarIndex.length, catVarIndex.length);
        return result;
    }

    /**
     * The parameters of one cluster: a mean and a variance per continuous field, the category
     * proportions less one per categorical field.
     */
    public int getParameterNum() {
        // Two per continuous field, plus one fewer than the category count per categorical field:
        // two continuous fields and one field of 3 categories give 4 + 2 = 6.
        int result = 2 * contVarIndex.length;
        for (int i = 0; i < catVarIndex.length; i++) {
            result += varList.getVar(catVarIndex[i]).getEncoder().getNumOfCategories() - 1;
        }
        return result;
    }

    /**
     * The most leaf entries a CF tree of the maximum height can hold.
     */
    public long getMaxLeafEntries() {
        // maxEntLeaf times maxEntNonLeaf to the power height - 1. The exponent is held at 0 or
        // more, so a height of 1 or less gives maxEntLeaf alone, and the cast truncates the double
        // result.
        return (long) (maxEntLeaf * Math.pow(maxEntNonLeaf, Math.max(0, maxTreeHeight - 1)));
    }

    public double getOutlierDefPercent() {
        // Fixed at 0.25, since there is no setter.
        return OUTLIER_DEF_PERCENT;
    }

    public int[] getStandardizeVarIndex() {
        return standardizeVarIndex;
    }

    public void setStandardizeVarIndex(int[] standardizeVarIndex) {
        this.standardizeVarIndex = standardizeVarIndex;
    }

    /**
     * The first reason given for a field is kept.
     */
    public void addFilteringReason(String field, FilteringReasons reason) {
        // A later reason for a field already listed is dropped, and the LinkedHashMap keeps fields
        // in the order they were first added.
        if (!filteringReasons.containsKey(field)) {
            filteringReasons.put(field, reason);
        }
    }

    public Map<String, FilteringReasons> getFilteringReasons() {
        // The live map, not a copy; StatXMLExporter iterates it in this order.
        return filteringReasons;
    }

    public boolean hasMsgService() {
        return msgService != null;
    }

    /**
     * The distance of the chosen measure over the current fields.
     */
    public Distance createDistance() {
        // EUCLIDEAN uses only the continuous positions. Any other measure builds the
        // log-likelihood distance over both kinds of field with constantDeltaK. Call this after
        // the field setters, and again after any later change to them.
        if (distMeasure == DistMeasure.EUCLIDEAN) {
            return new EuclideanDist(contVarIndex);
        }
        return new LogLikelihoodDist(contVarIndex, catVarIndex, catVarCntIndex, constantDeltaK);
    }

    public void setFrequencyWeightField(int frequencyWeightField) {
        this.frequencyWeightField = frequencyWeightField;
    }

    public void setAnalysisWeightField(int analysisWeightField) {
        this.analysisWeightField = analysisWeightField;
    }

    public void setIdentityField(int identityField) {
        this.identityField = identityField;
    }

    public long getMainMem() {
        return mainMem;
    }

    public void setMainMem(long mainMem) {
        this.mainMem = mainMem;
    }

    public boolean isDelayedSplit() {
        return delayedSplit;
    }

    public void setDelayedSplit(boolean delayedSplit) {
        this.delayedSplit = delayedSplit;
    }

    public double getSpace4DelayedSplit() {
        return space4DelayedSplit;
    }

    public void setSpace4DelayedSplit(double space4DelayedSplit) {
        // A share of mainMem, like space4Outliers: the default 0.1 of 512 MB is about 51 MB.
        this.space4DelayedSplit = space4DelayedSplit;
    }

    public boolean isOutlierHandling() {
        return outlierHandling;
    }

    public void setOutlierHandling(boolean outlierHandling) {
        this.outlierHandling = outlierHandling;
    }

    public double getSpace4Outliers() {
        return space4Outliers;
    }

    public void setSpace4Outliers(double space4Outliers) {
        this.space4Outliers = space4Outliers;
    }

    public int getOutlierDef() {
        return outlierDef;
    }

    public void setOutlierDef(int outlierDef) {
        this.outlierDef = outlierDef;
    }

    public DistMeasure getDistMeasure() {
        return distMeasure;
    }

    public void setDistMeasure(DistMeasure distMeasure) {
        // The value is stored as given, and createDistance and PMMLExporter treat everything
        // except EUCLIDEAN, null included, as log-likelihood.
        this.distMeasure = distMeasure;
    }

    public double getInitThreshold() {
        return initThreshold;
    }

    public void setInitThreshold(double initThreshold) {
        this.initThreshold = initThreshold;
    }

    public int getMaxEntNonLeaf() {
        return maxEntNonLeaf;
    }

    public void setMaxEntNonLeaf(int maxEntNonLeaf) {
        this.maxEntNonLeaf = maxEntNonLeaf;
    }

    public int getMaxEntLeaf() {
        return maxEntLeaf;
    }

    public void setMaxEntLeaf(int maxEntLeaf) {
        this.maxEntLeaf = maxEntLeaf;
    }

    public int getMaxTreeHeight() {
        return maxTreeHeight;
    }

    public void setMaxTreeHeight(int maxTreeHeight) {
        this.maxTreeHeight = maxTreeHeight;
    }

    public double getConstantDeltaK() {
        return constantDeltaK;
    }

    public void setConstantDeltaK(double constantDeltaK) {
        // When the measure is log-likelihood, this is also written as the fieldWeight of each
        // continuous ClusteringField in the PMML.
        this.constantDeltaK = constantDeltaK;
    }

    public Criterion getCriterion() {
        return criterion;
    }

    public void setCriterion(Criterion criterion) {
        // AcrossFeatureImportance uses AICIndex for AIC and BICIndex otherwise, and
        // StatXMLExporter names the criterion statistic after this constant.
        this.criterion = criterion;
    }

    public FeatureImpoMethod getFeatureImpoMethod() {
        return featureImpoMethod;
    }

    public void setFeatureImpoMethod(FeatureImpoMethod featureImpoMethod) {
        // AcrossFeatureImportance reads this on each importance query: EFFECTSIZE uses the
        // significance tests, and any other value uses the criterion gain relative to the largest
        // gain.
        this.featureImpoMethod = featureImpoMethod;
    }

    public double getSigLevel() {
        return sigLevel;
    }

    public void setSigLevel(double sigLevel) {
        // In the effect-size importance, a test counts as significant only when its p-value is
        // strictly below this level; the default is 0.05.
        this.sigLevel = sigLevel;
    }

    public boolean isAutoCluster() {
        return autoCluster;
    }

    public void setAutoCluster(boolean autoCluster) {
        this.autoCluster = autoCluster;
    }

    public AutoClusteringMethod getAutoClusteringMethod() {
        return autoClusteringMethod;
    }

    public void setAutoClusteringMethod(AutoClusteringMethod autoClusteringMethod) {
        this.autoClusteringMethod = autoClusteringMethod;
    }

    public long getMaxClusterNum() {
        return maxClusterNum;
    }

    public void setMaxClusterNum(long maxClusterNum) {
        this.maxClusterNum = maxClusterNum;
    }

    public long getMinClusterNum() {
        return minClusterNum;
    }

    public void setMinClusterNum(long minClusterNum) {
        this.minClusterNum = minClusterNum;
    }

    public long getFixedClusterNum() {
        return fixedClusterNum;
    }

    public void setFixedClusterNum(long fixedClusterNum) {
        this.fixedClusterNum = fixedClusterNum;
    }

    public ClusterLabel getClusterLabel() {
        return clusterLabel;
    }

    public void setClusterLabel(ClusterLabel clusterLabel) {
        // NUMBER gives bare numbers; any other value, including the default STRING, uses the
        // prefix.
        this.clusterLabel = clusterLabel;
    }

    public String getClusterLabelPrefix() {
        return clusterLabelPrefix;
    }

    public void setClusterLabelPrefix(String clusterLabelPrefix) {
        this.clusterLabelPrefix = clusterLabelPrefix;
    }

    public boolean isFeatureFiltering() {
        return featureFiltering;
    }

    public void setFeatureFiltering(boolean featureFiltering) {
        this.featureFiltering = featureFiltering;
    }

    public boolean isAdaptiveFeatureSelection() {
        return adaptiveFeatureSelection;
    }

    public void setAdaptiveFeatureSelection(boolean adaptiveFeatureSelection) {
        this.adaptiveFeatureSelection = adaptiveFeatureSelection;
    }

    public int getDiscardFeatureNumber() {
        return discardFeatureNumber;
    }

    public void setDiscardFeatureNumber(int discardFeatureNumber) {
        this.discardFeatureNumber = discardFeatureNumber;
    }

    public double getMinFrequency() {
        return minFrequency;
    }

    public void setMinFrequency(double minFrequency) {
        this.minFrequency = minFrequency;
    }

    public double getFeatureMisPercent() {
        return featureMisPercent;
    }

    public void setFeatureMisPercent(double featureMisPercent) {
        this.featureMisPercent = featureMisPercent;
    }

    public double getOneCatLargePercent() {
        return oneCatLargePercent;
    }

    public void setOneCatLargePercent(double oneCatLargePercent) {
        this.oneCatLargePercent = oneCatLargePercent;
    }

    public int getExcludeNumCategories() {
        return excludeNumCategories;
    }

    public void setExcludeNumCategories(int excludeNumCategories) {
        this.excludeNumCategories = excludeNumCategories;
    }

    public double getCoefRange() {
        return coefRange;
    }

    public void setCoefRange(double coefRange) {
        this.coefRange = coefRange;
    }

    public long getMinSubClusters() {
        return minSubClusters;
    }

    public void setMinSubClusters(long minSubClusters) {
        this.minSubClusters = minSubClusters;
    }

    public long getMaxDataPointsCFHAC() {
        return maxDataPointsCFHAC;
    }

    public void setMaxDataPointsCFHAC(long maxDataPointsCFHAC) {
        this.maxDataPointsCFHAC = maxDataPointsCFHAC;
    }

    public long getMaxDataPointsMatrixHAC() {
        return maxDataPointsMatrixHAC;
    }

    public void setMaxDataPointsMatrixHAC(long maxDataPointsMatrixHAC) {
        this.maxDataPointsMatrixHAC = maxDataPointsMatrixHAC;
    }

    public double getTopPercentOutliers() {
        return topPercentOutliers;
    }

    public void setTopPercentOutliers(double topPercentOutliers) {
        this.topPercentOutliers = topPercentOutliers;
    }

    public long getExtremeOutlierClusters() {
        return extremeOutlierClusters;
    }

    public void setExtremeOutlierClusters(long extremeOutlierClusters) {
        this.extremeOutlierClusters = extremeOutlierClusters;
    }

    public boolean isUseRandomSeed() {
        return useRandomSeed;
    }

    public void setUseRandomSeed(boolean useRandomSeed) {
        this.useRandomSeed = useRandomSeed;
    }

    public int getRandomSeed() {
        return randomSeed;
    }

    public void setRandomSeed(int randomSeed) {
        this.randomSeed = randomSeed;
    }

    public long getNumOfCases() {
        return numOfCases;
    }

    public void setNumOfCases(long numOfCases) {
        this.numOfCases = numOfCases;
    }

    public ACMessageService getMsgService() {
        return msgService;
    }

    public void setMsgService(ACMessageService msgService) {
        this.msgService = msgService;
    }
}
