package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.efbining.ArrScaBinList;
import com.qualara.ac.acbase.efbining.Percentile;
import com.qualara.ac.acbase.efbining.PercentileList;
import com.qualara.ac.acbase.efbining.ScaBin;
import com.qualara.ac.acbase.efbining.ScaBinList;
import com.qualara.ac.acbase.efbining.ScaBinListFactory;
import com.qualara.ac.acbase.efbining.Tuple2Bin;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.ac.descriptives.statistics.MapPostOperation;
import com.qualara.ac.descriptives.statistics.ReducePostOperation;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Approximate order statistics (percentiles, quartiles, interquartile mean and range, and a
 * compressed histogram) of a continuous field in one data pass, by equal-frequency binning.
 * <p>
 * Map side: every value goes into a sorted bin list (update); when the list grows past
 * maxNumOfBins + maxNumOfCachedBins it is compressed to maxNumOfBins bins of about equal weight
 * (the tails, a compressRangeThreshold fraction at either end, stay apart); after the last record
 * doMapPostOp compresses once more and records the value range without the tails.
 * <p>
 * Reduce side: the bins of all mappers are walked in ascending order while the percentiles are
 * read off the running weight (a percentile p is the mean of the first bin at which the running
 * weight reaches p * total weight; its range is that bin's lower bound to the largest upper bound
 * so far). Neighbouring bins closer than 2 * range / ((1 - 2 * compressRangeThreshold) *
 * maxNumOfBins - 1) are merged on the way, and doReducePostOp compresses the result to
 * maxNumOfClusters bins. Either all map results are merged at once (merge(List), a k-way merge of
 * their bins) or, as the map output arrives sorted, first the weights and ranges of every mapper
 * (results without bins) and then the bins in ascending order (results with bins only).
 * <p>
 * When all values are distinct and few the bins are the values themselves and the percentiles
 * are exact (lower = upper).
 */
public class MRApprOrdStat implements MRUnivariateStatistics, MapPostOperation, ReducePostOperation, ACSerializable {

    private static final long serialVersionUID = -2195873010457011745L;

    protected transient OrdStatSettings ordStatSettings;

    /** total weight of the valid values */
    protected double totalWeight = 0.0;

    /** value range without the tails */
    protected double compressLower = Double.POSITIVE_INFINITY;
    protected double compressUpper = Double.NEGATIVE_INFINITY;
    protected double compressLowerWithoutZero = Double.POSITIVE_INFINITY;
    protected double compressUpperWithoutZero = Double.NEGATIVE_INFINITY;

    protected ScaBinList binList;

    /** null while on the map side */
    protected transient PercentileList percentileList;
    protected transient InterQuartMean interQuartMean;

    private transient double range = MissingValue.getMissing();
    private transient double mergeThreshold;
    private transient double accumWeight;
    private transient double curMaxUpper;
    private transient int curPerctIndex;
    private transient int maxCapacityForBinList;

    /** treat the value 0 as missing (zero-inflated fields) */
    protected transient boolean treatZeroAsMissing = false;
    /** false once a negative value is met while zeros are treated as missing */
    protected transient boolean isValidStatAfterZeroInf = false;
    protected transient double minValueWithoutZero = MissingValue.getMissing();

    /**
     * A result to be read by readObject or filled by setBinList.
     */
    public MRApprOrdStat() {
        this(new OrdStatSettings());
    }

    public MRApprOrdStat(OrdStatSettings ordStatSettings) {
        this.ordStatSettings = ordStatSettings == null ? new OrdStatSettings() : ordStatSettings;
        initInMap();
    }

    @Override
    public void update(double value, double weight) {
        if (MissingValue.isMissing(value) || !(weight > 0))
            return;
        totalWeight += weight;
        binList.update(value, weight);
        if (binList.size() > ordStatSettings.getMaxNumOfCachedBins() + ordStatSettings.getMaxNumOfBins())
            compressBinList();
    }

    @Override
    public void doMapPostOp() {
        compressBinList();
        Tuple2<Double, Double> compressRange = binList.getCompressRange(ordStatSettings.getCompressRangeThreshold(), false);
        compressLower = compressRange.first;
        compressUpper = compressRange.second;
        compressRange = binList.getCompressRange(ordStatSettings.getCompressRangeThreshold(), true);
        compressLowerWithoutZero = compressRange.first;
        compressUpperWithoutZero = compressRange.second;
    }

    /**
     * From now on the value 0 counts as missing: single-value bins at 0 are dropped while merging.
     */
    public void setTreatZeroAsMissing() {
        treatZeroAsMissing = true;
        isValidStatAfterZeroInf = true;
    }

    public boolean isValidStatAfterZeroInf() {
        return isValidStatAfterZeroInf;
    }

    public double getMinValueWithoutZero() {
        return minValueWithoutZero;
    }

    private void addWeightAndRange(MRApprOrdStat other) {
        if (other.totalWeight > 0) {
            totalWeight += other.totalWeight;
            double lower = treatZeroAsMissing ? other.compressLowerWithoutZero : other.compressLower;
            double upper = treatZeroAsMissing ? other.compressUpperWithoutZero : other.compressUpper;
            if (lower < compressLower)
                compressLower = lower;
            if (upper > compressUpper)
                compressUpper = upper;
        }
    }

    /**
     * Merges one map result. A result without bins adds its weight and range; a result with bins
     * adds its bins, which must come after every weight and in ascending order.
     */
    @Override
    public void merge(MRUnivariateStatistics result) {
        MRApprOrdStat other = (MRApprOrdStat) result;
        if (treatZeroAsMissing && !isValidStatAfterZeroInf)
            return;
        if (percentileList == null)
            initInRed();
        if (other.binList == null || other.binList.size() == 0) {
            addWeightAndRange(other);
            return;
        }
        if (MissingValue.isMissing(range))
            initMergeState(compressUpper > compressLower ? compressUpper - compressLower : Double.MAX_VALUE);
        for (ScaBin bin : ArrScaBinList.copyOf(other.binList)) {
            if (!mergeBin(bin, totalWeight))
                return;
        }
    }

    /**
     * Merges all map results at once: weights and ranges first, then their bins in ascending
     * order (k-way merge), then the final compression.
     */
    @Override
    public void merge(List<? extends MRUnivariateStatistics> mapResults) {
        if (percentileList == null)
            initInRed();
        List<ScaBinList> lists = new ArrayList<ScaBinList>(mapResults.size());
        for (MRUnivariateStatistics r : mapResults) {
            MRApprOrdStat stat = (MRApprOrdStat) r;
            totalWeight += stat.totalWeight;
            if (stat.binList != null)
                lists.add(ArrScaBinList.copyOf(stat.binList));
        }
        if (treatZeroAsMissing)
            isValidStatAfterZeroInf = true;
        initMergeState(rangeOfBinLists(lists));

        List<Tuple2Bin> front = new ArrayList<Tuple2Bin>(lists.size());
        for (int i = 0; i < lists.size(); i++)
            if (lists.get(i).size() > 0)
                front.add(new Tuple2Bin(lists.get(i).pop(), i));
        Collections.sort(front);
        while (!front.isEmpty()) {
            Tuple2Bin head = front.remove(0);
            int list = head.second;
            if (lists.get(list).size() > 0) {
                Tuple2Bin next = new Tuple2Bin(lists.get(list).pop(), list);
                int pos = Collections.binarySearch(front, next);
                front.add(pos < 0 ? -pos - 1 : pos, next);
            }
            if (!mergeBin(head.first, totalWeight))
                return;
        }
        doReducePostOp();
    }

    private void initMergeState(double range) {
        this.range = range;
        double denominator = (1.0 - 2.0 * ordStatSettings.getCompressRangeThreshold()) * ordStatSettings.getMaxNumOfBins() - 1.0;
        mergeThreshold = denominator > 0 ? 2.0 * range / denominator : 0.0;
        accumWeight = 0.0;
        curMaxUpper = -Double.MAX_VALUE;
        curPerctIndex = 0;
        maxCapacityForBinList = 200 * ordStatSettings.getMaxNumOfBins();
    }

    /**
     * Adds one bin (in ascending order) to the merged list; false when the statistics became
     * invalid (a negative value while zeros are missing).
     */
    private boolean mergeBin(ScaBin bin, double total) {
        if (treatZeroAsMissing) {
            if (bin.getLower() < 0) {
                isValidStatAfterZeroInf = false;
                return false;
            }
            if (bin.containOneValue()) {
                if (bin.getLower() == 0) {
                    totalWeight -= bin.getWeight();
                    return true;
                }
                if (MissingValue.isMissing(minValueWithoutZero) || minValueWithoutZero > bin.getLower())
                    minValueWithoutZero = bin.getLower();
            } else if (MissingValue.isMissing(minValueWithoutZero) || minValueWithoutZero > bin.getLower()) {
                minValueWithoutZero = bin.getLower();
            }
        }
        accumWeight += bin.getWeight();
        if (curMaxUpper < bin.getUpper())
            curMaxUpper = bin.getUpper();
        curPerctIndex = calcApprPerctAndInterQuartMean(bin, curMaxUpper, accumWeight, totalWeight, curPerctIndex);
        binList.pushBack(bin);
        binList.handleOverlapAndGap(mergeThreshold);
        if (binList.size() > maxCapacityForBinList)
            compressBinList();
        return true;
    }

    @Override
    public void doReducePostOp() {
        if (binList != null)
            binList.compress(ordStatSettings.getMaxNumOfClusters(), ordStatSettings.getCompressRangeThreshold());
    }

    /**
     * The order statistics. Call after the reduce (merge and doReducePostOp).
     */
    @Override
    public ScaOrdStat getDerivedStatistics() {
        if (percentileList == null) {
            // A single pass without map-reduce: merge this result's own bins.
            doMapPostOp();
            MRApprOrdStat own = new MRApprOrdStat(ordStatSettings);
            own.binList = binList;
            own.totalWeight = totalWeight;
            own.compressLower = compressLower;
            own.compressUpper = compressUpper;
            own.compressLowerWithoutZero = compressLowerWithoutZero;
            own.compressUpperWithoutZero = compressUpperWithoutZero;
            totalWeight = 0.0;
            compressLower = Double.POSITIVE_INFINITY;
            compressUpper = Double.NEGATIVE_INFINITY;
            initInRed();
            List<MRApprOrdStat> all = new ArrayList<MRApprOrdStat>(1);
            all.add(own);
            merge(all);
        }
        ScaOrdStat ordStat = new ScaOrdStat(binList, percentileList, totalWeight);
        ordStat.interQuartMean = interQuartMean;
        return ordStat;
    }

    /**
     * Percentiles reached by the running weight after this bin get the bin's mean as value; the
     * bin's mean also counts into the interquartile mean when the running weight lies in
     * (0.25, 0.75] of the total.
     */
    private int calcApprPerctAndInterQuartMean(ScaBin bin, double maxUpper, double accum, double total, int index) {
        int i = index;
        for (; i < percentileList.size(); ++i) {
            Percentile percentile = percentileList.get(i);
            if (accum >= percentile.getPercentage() * total) {
                percentile.lower = bin.getLower();
                percentile.upper = maxUpper;
                percentile.value = bin.getMean();
            } else {
                break;
            }
        }
        if (accum > 0.25 * total && accum <= 0.75 * total)
            interQuartMean.update(bin.getMean(), bin.getWeight());
        return i;
    }

    private double rangeOfBinLists(List<ScaBinList> lists) {
        double maxUpper = -Double.MAX_VALUE;
        double minLower = Double.MAX_VALUE;
        for (ScaBinList list : lists) {
            int begin = (int) (list.size() * ordStatSettings.getCompressRangeThreshold());
            int end = list.size() - begin - 1;
            if (begin >= 0 && begin < list.size() && list.get(begin).getLower() < minLower)
                minLower = list.get(begin).getLower();
            if (end >= 0 && end < list.size() && list.get(end).getUpper() > maxUpper)
                maxUpper = list.get(end).getUpper();
        }
        return maxUpper > minLower ? maxUpper - minLower : Double.MAX_VALUE;
    }

    private void compressBinList() {
        binList.compress(ordStatSettings.getMaxNumOfBins(), ordStatSettings.getCompressRangeThreshold());
    }

    private void initInMap() {
        totalWeight = 0.0;
        binList = new ScaBinListFactory().createBinList(Math.min(ordStatSettings.getMaxNumOfBins(), 1024));
        percentileList = null;
        interQuartMean = null;
    }

    private void initInRed() {
        totalWeight = 0.0;
        compressLower = Double.POSITIVE_INFINITY;
        compressUpper = Double.NEGATIVE_INFINITY;
        binList = new ScaBinListFactory().createBinList(Math.min(ordStatSettings.getMaxNumOfBins(), 1024));
        range = MissingValue.getMissing();
        percentileList = new PercentileList();
        for (Double d : ordStatSettings.getPercentages())
            percentileList.add(new Percentile(d.doubleValue()));
        percentileList.sort();
        interQuartMean = new InterQuartMean();
    }

    public double getTotalWeight() {
        return totalWeight;
    }

    public void setTotalWeight(double totalWeight) {
        this.totalWeight = totalWeight;
    }

    public double getCompressLower() {
        return compressLower;
    }

    public double getCompressUpper() {
        return compressUpper;
    }

    public ScaBinList getBinList() {
        return binList;
    }

    public void setBinList(ScaBinList binList) {
        this.binList = binList;
    }

    public OrdStatSettings getOrdStatSettings() {
        return ordStatSettings;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(totalWeight);
        dataOutput.writeDouble(compressLower);
        dataOutput.writeDouble(compressUpper);
        dataOutput.writeDouble(compressLowerWithoutZero);
        dataOutput.writeDouble(compressUpperWithoutZero);
        DESerializationUtils.writeScaBinList(binList, dataOutput);
    }

    @Override
    public MRApprOrdStat readObject(DataInput dataInput) throws IOException {
        totalWeight = dataInput.readDouble();
        compressLower = dataInput.readDouble();
        compressUpper = dataInput.readDouble();
        compressLowerWithoutZero = dataInput.readDouble();
        compressUpperWithoutZero = dataInput.readDouble();
        binList = DESerializationUtils.readScaBinList(dataInput, new ScaBinListFactory());
        return this;
    }

    @Override
    public int hashCode() {
        long t = Double.doubleToLongBits(totalWeight);
        return 31 * (binList == null ? 0 : binList.hashCode()) + (int) (t ^ (t >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        MRApprOrdStat o = (MRApprOrdStat) obj;
        return Double.compare(totalWeight, o.totalWeight) == 0
                && (binList == null ? o.binList == null : binList.equals(o.binList));
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [totalWeight=" + totalWeight + ", binList=" + binList + "]";
    }
}
