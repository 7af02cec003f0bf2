/*
 * Scores one record against a TwoStep clustering model. The record is encoded and packed into a
 * single-case CFRecord, and its distance to each cluster's CFRecord is measured with the
 * log-likelihood or Euclidean measure picked in finishSetup. The nearest cluster's label is
 * written out, with the distance and per-cluster probabilities when the settings ask for them. A
 * record whose outlier strength passes the threshold, or whose least distance exceeds the noise
 * volume when noise handling is on, gets "-1" as its cluster id instead. finishSetup must run
 * before score because it builds the distance measure and sizes the case and result buffers, which
 * every call then reuses and overwrites.
 */
package com.qualara.ac.acpmml.model.cluster;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Class to contain all the logics about TwoStepCluster model to score input record.
 */
public class TwostepClusterModel extends ClusteringModel {
    @Override
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    private static final Logger LOGGER = Logger.getLogger(TwostepClusterModel.class);
    
    public TwostepClusterModel(ScoreModel parent) {
        super(parent);
        modelType = ClusteringModelType.TwoStep;
    }

    /**
     * Distance measure chosen in finishSetup from the comparison type; score calls it once per
     * cluster with the current case.
     */
    private TwoStepDist twostepalgorithm = null;
    /**
     * Per-case buffers filled by convertRecordToCFRecord and handed to caseRecord: continuous
     * values go into caseMean and category indicators into caseNB.
     */
    private double[] caseMean = null;
    /**
     * Stays all zero, so the single case is given zero variance.
     */
    private double[] caseCovariance = null;
    private int[] caseNB = null;
    /**
     * Missing flags per variable, 1 for present and 0 for missing, passed to caseRecord as its
     * non-missing counts.
     */
    private int[] nonCatMissing = null;
    private int[] nonContMissing = null;
    private CFRecord caseRecord = new CFRecord();
    private boolean isHandleNoise = false;
    private double noiseVolume;
    /**
     * -1 means outlier detection is off; any other value turns on probability computation and the
     * outlier test in score.
     */
    private double outlierThreshold = -1;
    /**
     * Stays at Double.MAX_VALUE unless set; finishSetup turns on missing-value handling whenever
     * this is anything other than exactly 1.
     */
    private double adjustmentVal = Double.MAX_VALUE;
    /**
     * Per-cluster work arrays sized to the cluster count in finishSetup: raw distances, distances
     * minus their minimum, and the resulting probabilities.
     */
    private double[] distLists = null;
    private double[] diffDists = null;
    private double[] probabilities = null;
    private boolean isHandlingMissingVar = false;

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {

        if (LOGGER.isTraceEnabled()) {
            ++recordCount;
            LOGGER.trace("Score input record(" + isEncoded + ") " + recordCount + ": "
                    + ScoreUtils.toString(inputRecord));
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Score input encoded record: " + ScoreUtils.toString(encodedRecord));
        }
        OutputRecord outputRecord = getOutputRecord();
        // A false return covers three cases: encoding gave null, a value was missing while missing
        // handling is off, or no variable was present. Each of them gives back the cleared output
        // record.
        if (!convertRecordToCFRecord(inputRecord, isEncoded)) {
            outputRecord.clear();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Score all missing record: " + ScoreUtils.toString(outputRecord));
            }
            return outputRecord;
        }

        int closest = 0;
        double leastDist = Double.MAX_VALUE;

        // Strict < keeps the first cluster on a tie, so with equal distances the lower index wins;
        // closest stays 0 and leastDist stays Double.MAX_VALUE only when there are no clusters.
        for (int i = 0; i < clusters.size(); ++i) {
            distLists[i] = twostepalgorithm.getDistance(caseRecord, clusters.get(i).getCfrecord());

            if (distLists[i] < leastDist) {
                leastDist = distLists[i];
                closest = i;
            }
        }

        // compute probabilties for each cluster
        if (settings.isProbability() || settings.isOutputAll() || -1 != outlierThreshold) {
            computeProbabilities(distLists);
        }

        // compute outlier strength and compare it with the threshold
        if (-1 != outlierThreshold) {
            double outlierStrength = 0;
            for (int i = 0; i < distLists.length; ++i) {
                // Each distance is scaled by that cluster's distance threshold and weighted by its
                // probability. For example, distances 2 and 3 with thresholds 1 and 2 and
                // probabilities 0.731 and 0.269 give 2*0.731 + 1.5*0.269 ≈ 1.866.
                outlierStrength += (distLists[i] / clusters.get(i).getDistanceThreshold()) * probabilities[i];
            }
            if (outlierStrength > outlierThreshold) {
                // assign this input to outlier and output -1 for
                // cluster_ID
                outputRecord.clear();
                // Only the id field is set, so the distance and probability fields stay cleared.
                outputRecord.setField(0, "-1");

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Score outlier cluster: " + ScoreUtils.toString(outputRecord));
                }
                return outputRecord;
            }
        }

        int index = 0;
        // The noise test runs after the outlier test, so an outlier returns before it is reached;
        // both paths yield "-1" as the id.
        if (isHandleNoise && leastDist > noiseVolume) { // if distance > noise
                                                        // volume
            // set null output for this case including cluster_id, distance,
            // probabilities
            outputRecord.clear();
            outputRecord.setField(index++, "-1");
            return outputRecord;
        }

        // output ID
        outputRecord.setField(index++, clusterLabels[closest]);
        // output Distance
        if (settings.isDistance() || settings.isOutputAll()) {
            outputRecord.setField(index++, leastDist);
        }

        // output Probabilities
        if (settings.isProbability() || settings.isOutputAll()) {
            for (int i = 0; i < probabilities.length; ++i) {
                outputRecord.setField(index++, probabilities[i]);
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Score output record: " + ScoreUtils.toString(outputRecord));
        }

        return outputRecord;
    }

    public boolean isHandleNoise() {
        return isHandleNoise;
    }

    public void setHandleNoise(boolean isHandleNoise) {
        this.isHandleNoise = isHandleNoise;
    }

    public double getNoiseVolume() {
        return noiseVolume;
    }

    public void setNoiseVolume(double noiseVolume) {
        this.noiseVolume = noiseVolume;
    }

    /**
     * convert the raw input record to CFRecord
     * 
     * @param inputRecord the raw input record
     * @param isEncoded whether the input record is already encoded
     * @return false if the record could not be encoded or its values are missing
     */
    public boolean convertRecordToCFRecord(Record inputRecord, boolean isEncoded) {
        // The record returned by preClusterScore, not the raw input, is what gets encoded and
        // indexed through contIndexInRecord and catVarIndexInRecord.
        Record totalRecord = this.preClusterScore(inputRecord);
        double[] record = encodedRecord.encode(totalRecord, isEncoded);
        if (null != record) {
            // Resets the continuous missing flags and caseRecord so nothing from the previous case
            // carries over.
            clear();
            int catbase = 0;
            boolean isAllMissing = true;

            if (null != contIndexInRecord) {
                for (int i = 0; i < contIndexInRecord.length; ++i) {
                    if (MissingValue.isMissing(record[contIndexInRecord[i]])) {
                        // Without missing handling, one missing predictor rejects the whole
                        // record.
                        if (!isHandlingMissingVar) {
                            return false;
                        }
                        // A missing continuous value is stored as mean 0 and flagged with 0 in
                        // nonContMissing.
                        nonContMissing[i] = 0;
                        caseMean[i] = 0;
                    }
                    else {
                        caseMean[i] = record[contIndexInRecord[i]];
                        nonContMissing[i] = 1;
                        isAllMissing = false;
                    }
                }
            }

            if (null != catVarIndexInRecord) {
                for (int i = 0; i < catVarIndexInRecord.length; ++i) {
                    if (MissingValue.isMissing(record[catVarIndexInRecord[i]])) {
                        if (!isHandlingMissingVar) {
                            return false;
                        }
                        nonCatMissing[i] = 0;
                        // A missing categorical variable leaves its whole block of indicators at
                        // 0.
                        for (int j = 0; j < numberOfAllCatesVars[i]; ++j) {
                            caseNB[catbase + j] = 0;
                        }
                    }

                    else {
                        nonCatMissing[i] = 1;
                        for (int j = 0; j < numberOfAllCatesVars[i]; ++j) {
                            // One-hot encodes the category index into this variable's block of
                            // caseNB. For example, with blocks of 3 and 2 categories and the
                            // second variable at index 1, caseNB[3..4] becomes 0,1.
                            caseNB[catbase + j] = (j == record[catVarIndexInRecord[i]]) ? 1 : 0;
                        }
                        isAllMissing = false;
                    }
                    // catbase advances by the variable's category count even when the value is
                    // missing, which keeps later blocks aligned.
                    catbase += numberOfAllCatesVars[i];
                }
            }

            // Also true when both index arrays are null, so a model with no predictors scores
            // nothing.
            if (isAllMissing) {// all variables are missing or there are none
                return false;
            }

            // The case enters the distance computation as one record with zero tightness.
            caseRecord.setN(1);
            caseRecord.setMean(caseMean);
            caseRecord.setCaseNb(caseNB);
            caseRecord.setVariance(caseCovariance);
            caseRecord.setCntOfNonContMissing(nonContMissing);
            caseRecord.setCntOfNonCatMissing(nonCatMissing);
            caseRecord.setTightness(0);
            return true;
        }

        return false;
    }

    private void computeProbabilities(double[] dists) {
        // Subtracting the minimum keeps the nearest cluster's term at exp(0) = 1, so the sum is at
        // least 1 and the terms cannot all underflow. For example, distances 2 and 3 give
        // differences 0 and 1, exponentials 1 and 0.368, and probabilities 0.731 and 0.269.
        double minVal = getMinVal(dists);
        for (int i = 0; i < diffDists.length; i++) {
            diffDists[i] = dists[i] - minVal;
        }

        double totalDistExp = 0;
        for (int i = 0; i < diffDists.length; ++i) {
            totalDistExp += Math.exp(-diffDists[i]);
        }
        for (int i = 0; i < probabilities.length; i++) {
            probabilities[i] = (Math.exp(-diffDists[i])) / totalDistExp;
        }
    }

    private double getMinVal(double[] dists) {
        // Returns Double.MAX_VALUE for null or empty input.
        double min = Double.MAX_VALUE;
        if (null != dists) {
            for (int i = 0; i < dists.length; ++i) {
                if (dists[i] < min) {
                    min = dists[i];
                }
            }
        }
        return min;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        result.add(new ScoreResultDescriptor(ScoreResultType.ClusterId));

        // The distance output is described as cluster affinity.
        if (settings.isDistance() || settings.isOutputAll()) {
            ScoreResultDescriptor scoreResultDes = new ScoreResultDescriptor(ScoreResultType.ClusterAffinity);
            result.add(scoreResultDes);

        }

        if (settings.isProbability() || settings.isOutputAll()) {
            int count = clusters.size();
            for (int i = 0; i < count; i++) {
                ScoreResultDescriptor scoreResultDes = new ScoreResultDescriptor(ScoreResultType.Probability);
                // Each probability column is tagged with its cluster's label, in the same order in
                // which score writes the probabilities.
                scoreResultDes.setCategory(new StringVal(clusterLabels[i]));
                result.add(scoreResultDes);
            }
        }

        return result;
    }

    @Override
    public boolean finishSetup() {
        if (super.finishSetup()) {
            // init vars
            encodedRecord = new EncodedRecord(predictorList, false, false);

            if (ComparisonMeasureType.loglikelihood == getComparsionType()) {
                // adjustmentVal must be set before finishSetup, because it is read here and below.
                twostepalgorithm = new LoglikelihoodDist(adjustmentVal);
                if (!catNames.isEmpty()) {
                    int[] catVarCntIndex = new int[catNames.size()];
                    Arrays.fill(catVarCntIndex, 0);
                    // Running totals of category counts. For example, categorical variables with
                    // 3, 2 and 4 categories give 3, 5 and 9, the end offset of each variable's
                    // block.
                    catVarCntIndex[0] = getTotalCats(catNames.get(0));
                    for (int i = 1; i < catNames.size(); i++) {
                        catVarCntIndex[i] = catVarCntIndex[i - 1] + getTotalCats(catNames.get(i));
                    }
                    ((LoglikelihoodDist) twostepalgorithm).setCatVarCntIndex(catVarCntIndex);
                }
            }
            else {
                twostepalgorithm = new EuclideanDist();
            }

            // These buffers are allocated only when the model has continuous variables.
            if (numberOfContVars > 0) {
                caseMean = new double[numberOfContVars];
                caseCovariance = new double[numberOfContVars];
                nonContMissing = new int[numberOfContVars];
                for (int i = 0; i < caseCovariance.length; i++) {
                    caseCovariance[i] = 0;
                }
            }

            if (numberOfCatVars > 0) {
                caseNB = new int[numberOfCatVars];
                nonCatMissing = new int[catNames.size()];
            }
            // Weights default to 1. Walking the continuous predictors in order, each one with a
            // matching clustering field replaces its slot with that field's weight.
            double[] fieldweights = new double[numberOfContVars];

            for (int k = 0; k < fieldweights.length; ++k) {
                fieldweights[k] = 1;
            }

            int iPos = 0;
            for (Variable var : predictorList) {
                if (var.isContinuous()) {
                    ClusteringField clusterfield = getClusteringField(var.getName());
                    if (null != clusterfield) {
                        fieldweights[iPos] = clusterfield.getFieldWeight();
                    }
                    ++iPos;
                }
            }
            // The field weights are handed to the distance measure through setVariance.
            twostepalgorithm.setVariance(fieldweights);

            // set TotalCases
            int totalCases = 0;
            // The sum of all cluster sizes is given to the distance measure as its total case
            // count.
            for (ClusterStats cStats : clusters) {
                totalCases += cStats.getSize();
            }
            twostepalgorithm.setTotalCases(totalCases);
            distLists = new double[clusters.size()];
            diffDists = new double[clusters.size()];
            probabilities = new double[clusters.size()];
            // Missing values are tolerated unless the adjustment value is exactly 1.
            isHandlingMissingVar = adjustmentVal != 1;
            return true;
        }

        return false;

    }

    public void setOutlierThreshold(double outlierThreshold) {
        this.outlierThreshold = outlierThreshold;
    }

    public void setAdjustmentVal(double adjustmentVal) {
        this.adjustmentVal = adjustmentVal;
    }

    public void clear() {
        // Marks every continuous variable as present; convertRecordToCFRecord then rewrites each
        // entry for the current case.
        if (null != nonContMissing) {
            for (int i = 0; i < nonContMissing.length; ++i) {
                nonContMissing[i] = 1;
            }
        }

        caseRecord.clear();
    }

    @Override
    public String getModelName() {
        // Falls back to "TwoStep" when the base class has no name.
        return null != super.getModelName() ? super.getModelName() : "TwoStep";
    }

    @Override
    public String getSubType() {
        return "CLUSTER_TWOSTEP";
    }

}
