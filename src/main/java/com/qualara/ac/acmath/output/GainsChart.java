package com.qualara.ac.acmath.output;

import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Gains chart are based upon predicting probabilities of being "Y" as output, the chart splits the
 * values into a number of segments, calculates what the actual percentage of "Y's" was in the segment,
 * and plots them against the segment.
 * <p>
 * Since the transformation from predicting probabilities to gains charts involve sorting,
 * this makes the solution of the algorithm non-unique.
 */
public class GainsChart {
    /*
     * Represents the prediction, the actual target value, and the weight of a regression data.
     */
    public static class RegDataInfo {
        private double predictedValue;
        private double actualValue;
        private double weight;

        /**
         * Constructor.
         */
        public RegDataInfo(double predictedvalue, double actualvalue,
                double weight) {
            this.predictedValue = predictedvalue;
            this.actualValue = actualvalue;
            this.weight = weight;
        }

        public double getPredictedValue() {
            return predictedValue;
        }

        public double getActualValue() {
            return actualValue;
        }

        public double getWeight() {
            return weight;
        }
    }

    /*
     * Represents the target confidence and the weight of a classification data.
     */
    public static class ClassDataInfo {
        private double targetConfidence;
        private boolean isOK;
        private double weight;

        /**
         * Constructor.
         *
         * @param isOK
         *          true if this prediction of class is correct, false otherwise.
         */
        public ClassDataInfo(double confidence, boolean isOK, double weight) {
            this.targetConfidence = confidence;
            this.isOK = isOK;
            this.weight = weight;
        }

        public double getTargetConfidence() {
            return targetConfidence;
        }

        public boolean isOK() {
            return isOK;
        }

        public double getWeight() {
            return weight;
        }
    }

    /*
     * Keeps the lift info of one segment.
     */
    public static class LiftInfo {
        private int numOfRecords;
        private double numOfOKs;
        private double limitValue;
        private double meanValue;

        public LiftInfo() {
            this(0, 0, MissingValue.getMissing(), MissingValue.getMissing());
        }

        public LiftInfo(int numOfRecords,
                double numOfOKs,
                double limitValue,
                double meanValue) {
            this.numOfRecords = numOfRecords;
            this.numOfOKs = numOfOKs;
            this.limitValue = limitValue;
            this.meanValue = meanValue;
        }

        public int getNumOfRecords() {
            return this.numOfRecords;
        }

        public double getNumOfOKs() {
            return this.numOfOKs;
        }

        public double getLimitValue() {
            return this.limitValue;
        }

        public double getMeanValue() {
            return this.meanValue;
        }
    }

    /**
     * Convert the regression dep data to its lift info.
     *
     * @return The final lift info list.
     */
    public static List<LiftInfo> getRegressionGains(
            RegDataInfo[] regDataInfoArr,
            int numberOfSegments) {
        List<LiftInfo> gainList = new ArrayList<LiftInfo>();

        if (regDataInfoArr.length == 0) {
            return gainList;
        }

        // Sorts the caller's array in place, highest prediction first. Object sorting is stable,
        // so tied predictions keep their input order, and that order decides which segment they
        // fall into.
        Arrays.sort(regDataInfoArr, new Comparator<RegDataInfo>() {
            @Override
            public int compare(RegDataInfo object1, RegDataInfo object2) {
                return Double.compare(object2.predictedValue,
                        object1.predictedValue);
            }
        });

        // Split the data into an equal number of record segments.
        int segSize = regDataInfoArr.length / numberOfSegments;
        int sizeOfFirstSegment = 0;

        // The first segment holds the top 1 percent plus one record once that 1 percent exceeds
        // half a record. For 200 records, 0.01 * 200 = 2.0 gives 3 records. Below 50 records it
        // falls back to an ordinary segment.
        double firstSegment = 0.01 * regDataInfoArr.length;
        if (firstSegment > 0.5) {
            sizeOfFirstSegment = (int) firstSegment + 1;
        } else {
            sizeOfFirstSegment = 0;
        }

        // With fewer records than segments, each record becomes its own segment: 7 records and 10
        // segments give 7 segments of 1. Otherwise a separate first segment adds one more: 200
        // records and 10 segments give 11 segments, 3 records and then 20 each.
        int actualNumOfSegs = 0;
        if (segSize == 0) {
            actualNumOfSegs = regDataInfoArr.length;
            segSize = 1;
        } else if (sizeOfFirstSegment >= 1) {
            actualNumOfSegs = numberOfSegments + 1;
        } else {
            actualNumOfSegs = numberOfSegments;
        }

        if (sizeOfFirstSegment == 0) {
            sizeOfFirstSegment = segSize;
        }

        int totalNum = 0;
        RegGainChartHelper regGainHelper = new RegGainChartHelper();

        for (int i = 0; i < actualNumOfSegs; i++) {
            regGainHelper.reset();

            if (i == 0) {
                for (int k = 0; k < sizeOfFirstSegment; k++) {
                    regGainHelper.update(regDataInfoArr[k]);
                }
            } else {
                // Segments after the first start right after it. For 200 records the last one
                // starts at 3 + 9 * 20 = 183 and is cut short at the array end, holding 17.
                int baseIndex = sizeOfFirstSegment + (i - 1) * segSize;
                // Stops once a segment would start past the last record.
                if (baseIndex >= regDataInfoArr.length) {
                    return gainList;
                }
                for (int k = baseIndex; k < (baseIndex + segSize)
                        && k < regDataInfoArr.length; k++) {
                    regGainHelper.update(regDataInfoArr[k]);
                }
            }
            totalNum += regGainHelper.totalNumOfCases;
            LiftInfo liftInfo = new LiftInfo();
            // numOfRecords is cumulative over all segments so far, while numOfOKs, limitValue and
            // meanValue describe this segment alone.
            liftInfo.numOfRecords = totalNum;
            liftInfo.numOfOKs = regGainHelper.sumActualValues;
            // Because of the descending sort, the smallest prediction in a segment is its lower
            // bound.
            liftInfo.limitValue = regGainHelper.minPredValue;
            // The mean is weighted by case weight and divided by the sum of those weights.
            liftInfo.meanValue = regGainHelper.sumPredictedValues
                    / regGainHelper.sumOfWeights;

            gainList.add(liftInfo);
        }

        return gainList;
    }

    /**
     * Accumulates weighted sums for one segment; a single instance is reused and reset before each
     * segment.
     */
    private static class RegGainChartHelper {

        private double sumPredictedValues;
        private double sumActualValues;
        private int totalNumOfCases;
        private double sumOfWeights;
        private double minPredValue;

        /**
         *Constructor.
         */
        public RegGainChartHelper() {
            reset();
        }

        /**
         * Reset the helper at the beginning of the next segment.
         */
        public void reset() {
            sumPredictedValues = 0;
            sumActualValues = 0;
            totalNumOfCases = 0;
            sumOfWeights = 0;
            // Starting at the largest double makes the first case always set the minimum.
            minPredValue = Double.MAX_VALUE;
        }

        /**
         * Update the helper with the value for a case.
         */
        public void update(RegDataInfo dataInfo) {
            sumPredictedValues += dataInfo.predictedValue * dataInfo.weight;
            sumActualValues += dataInfo.actualValue * dataInfo.weight;
            // Weights are truncated toward zero when counted, so a weight of 1.9 adds 1.
            totalNumOfCases += (int) dataInfo.weight;
            sumOfWeights += dataInfo.weight;
            if (dataInfo.predictedValue < minPredValue) {
                minPredValue = dataInfo.predictedValue;
            }
        }
    }

    /**
     * Convert the class dep datas to its lift info.
     *
     * @return The final lift info arrays.
     */
    public static List<List<LiftInfo>> getClassGains(
            ClassDataInfo[][] classDataInfo2dArr, int numberOfSegments) {
        List<List<LiftInfo>> fGains = new ArrayList<List<LiftInfo>>(); // it always has value

        // Sort each target category array according to their target confidence
        for (int catIndex = 0; catIndex < classDataInfo2dArr.length; catIndex++) {
            // Each category array is sorted in place, highest confidence first, and its segments
            // are built independently of the other categories.
            Arrays.sort(classDataInfo2dArr[catIndex],
                    new Comparator<ClassDataInfo>() {
                        @Override
                        public int compare(ClassDataInfo object1,
                                ClassDataInfo object2) {
                            return Double.compare(object2.targetConfidence,
                                    object1.targetConfidence);
                        }
                    });
        }

        ClassGainChartHelper classGainHelper = new ClassGainChartHelper();

        for (int catIndex = 0; catIndex < classDataInfo2dArr.length; catIndex++) {
            List<LiftInfo> liftInfos = new ArrayList<GainsChart.LiftInfo>(); // Lift values for current category

            // Divide the indexes of the records into an equal number of segments.
            int segSize = classDataInfo2dArr[catIndex].length / numberOfSegments;
            int sizeOfFirstSegment = 0;
            // This uses the same first-segment rule as the regression gains: the top 1 percent
            // plus one record, once that exceeds half a record.
            double firstSegment = 0.01 * classDataInfo2dArr[catIndex].length;
            if (firstSegment > 0.5) {
                sizeOfFirstSegment = (int) firstSegment + 1;
            } else {
                sizeOfFirstSegment = 0;
            }
            int actualNumOfSegs = 0;
            if (segSize == 0) {
                actualNumOfSegs = classDataInfo2dArr[catIndex].length;
                segSize = 1;
            } else if (sizeOfFirstSegment >= 1) {
                actualNumOfSegs = numberOfSegments + 1;
            } else {
                actualNumOfSegs = numberOfSegments;
            }

            if (sizeOfFirstSegment == 0) {
                sizeOfFirstSegment = segSize;
            }

            int totalNum = 0;
            for (int i = 0; i < actualNumOfSegs; i++) {
                classGainHelper.reset();

                if (i == 0) {
                    for (int k = 0; k < sizeOfFirstSegment; k++) {
                        classGainHelper.update(classDataInfo2dArr[catIndex][k]);
                    }
                } else {
                    int baseIndex = sizeOfFirstSegment + (i - 1) * segSize;
                    if (baseIndex >= classDataInfo2dArr[catIndex].length) {
                        // Leaves this category's segment loop only; later categories are still
                        // processed.
                        break;
                    }
                    for (int k = baseIndex; k < (baseIndex + segSize)
                            && k < classDataInfo2dArr[catIndex].length; k++) {
                        classGainHelper.update(classDataInfo2dArr[catIndex][k]);
                    }
                }

                totalNum += classGainHelper.totalNumOfCases;
                LiftInfo liftInfo = new LiftInfo();
                liftInfo.numOfRecords = totalNum;
                // This counts only correct cases in this segment, with weights truncated to int,
                // while numOfRecords keeps accumulating.
                liftInfo.numOfOKs = classGainHelper.totalNumOfOKs;
                liftInfo.limitValue = classGainHelper.minConfidence;
                liftInfo.meanValue = classGainHelper.sumConfidences
                        / classGainHelper.sumOfWeights;

                liftInfos.add(liftInfo);
            }

            fGains.add(liftInfos);
        }

        return fGains;
    }

    /**
     * One instance is shared across categories and reset before every segment.
     */
    private static class ClassGainChartHelper {
        private double sumConfidences;
        private int totalNumOfCases;
        private int totalNumOfOKs;
        private double sumOfWeights;
        private double minConfidence;

        /**
         *Constructor.
         */
        public ClassGainChartHelper() {
            reset();
        }

        /**
         * Reset the helper at the beginning of the next segment.
         */
        public void reset() {
            sumConfidences = 0;
            totalNumOfCases = 0;
            totalNumOfOKs = 0;
            sumOfWeights = 0;
            minConfidence = Double.MAX_VALUE;
        }

        /**
         * Update the helper with the value for a case.
         */
        public void update(ClassDataInfo dataInfo) {
            sumConfidences += dataInfo.targetConfidence * dataInfo.weight;
            sumOfWeights += dataInfo.weight;
            totalNumOfCases += (int) dataInfo.weight;
            if (dataInfo.isOK) {
                totalNumOfOKs += (int) dataInfo.weight;
            }
            if (minConfidence > dataInfo.targetConfidence) {
                minConfidence = dataInfo.targetConfidence;
            }
        }
    }
}
