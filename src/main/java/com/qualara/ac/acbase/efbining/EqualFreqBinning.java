package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is a general Map-Reduce framework implementation of
 * Equal frequency bin algorithm, which can calculate approximate percentiles of
 * a continuous variable.
 *
 * It maintains an array of 1D ScaBins of data only. In the compress process,
 * it's based on equally mass-partition method to compress bins.
 *
 * We calculate approximate percentiles in the compress process by worm-hole
 * method.
 **/
public class EqualFreqBinning implements ACSerializable {

    /**
     * Fields are serialized by writeObject and readObject in a fixed order; transient fields are
     * not written and keep whatever value the receiving instance already has.
     */
    private static final long serialVersionUID = 2947825815155566780L;

    /**
     * Settings of EFBining .
     */
    private EFBiningSettings ordStatSettings;

    /**
     * Statistics computed on given data . Together with binList they construct
     * the result of equal frequency bining .
     *
     * Total weight of all valid data .
     */
    protected double totalWeight;

    /**
     * Lower bound of compressed data
     * Upper bound of compressed data
     */
    protected double compressLower = Double.POSITIVE_INFINITY;
    /**
     * The bounds start at positive and negative infinity, so the first real bound merged in always
     * replaces them.
     */
    protected double compressUpper = Double.NEGATIVE_INFINITY;

    /**
     * The equal-frequency bin list .Consist of Bins .
     **/
    protected ScaBinList binList;

    /**
     * The percentiles of percentage set from EFBiningSettings .Percentiles
     * are values of the distribution proportion of equal-frequency bining.
     **/
    transient PercentileList percentileList;

    /**
     * Range between the compressed bounds, used to derive the merge threshold
     */
    private transient double range = MissingValue.getMissing();

    /**
     * Running state of the single-list merge paths. It is set up only while range is still
     * missing, so the threshold, accumulated weight, running max upper and percentile cursor carry
     * across successive merge calls.
     */
    private transient double mergeThreshold;

    private transient double accumWeight;

    private transient double curMaxUpper;

    private transient int curPerctIndex;

    private transient int maxCapacityForBinList;

    /**
     * treat 0 as missing for all features
     */
    private transient boolean treatZeroAsMissing = false;

    /**
     * valid for merge while zeros are treated as missing; becomes false once
     * a negative value is met
     */
    private transient boolean isValidStatAfterZeroInf = false;

    /**
     * the min value after removing zero
     */
    private transient double minValueWithoutZero = MissingValue.getMissing();
    
    /**
     * Lower bound of compressed data after removing zero
     *
     * Upper bound of compressed data after removing zero
     */
    private double compressLowerWithoutZero = Double.POSITIVE_INFINITY;
    /**
     * Unlike the other zero-related fields, these are serialized, so a reducer in zero-as-missing
     * mode can widen its bounds from each mapper's zero-free range.
     */
    private double compressUpperWithoutZero = Double.NEGATIVE_INFINITY;

    public EqualFreqBinning() {
        this.ordStatSettings = new EFBiningSettings();
        initInMap();
    }

    public EqualFreqBinning(final EFBiningSettings ordSettings) {
        super();
        this.ordStatSettings = ordSettings;
        initInMap();
    }
    
    public EqualFreqBinning(final int numOfEFbinings) {
        super();
        this.ordStatSettings = new EFBiningSettings(numOfEFbinings);
        initInMap();
    }

    /**
     * initInRed resets weight and bounds, so the given values are assigned after it.
     */
    public EqualFreqBinning(final EFBiningSettings ordSettings,
            final double totalWeight, final double compressLower,
            final double compressUpper){
        super();
        this.ordStatSettings = ordSettings;
        initInRed();
        this.totalWeight = totalWeight;
        this.compressLower = compressLower;
        this.compressUpper = compressUpper;
    }

    /**
     * Update ScaBinList with a weighted value on the mapping side.
     *
     * @param value value to add; missing values are ignored
     * @param weight weight of the value
     */
    public void update(final double value ,final double weight) {
        // Missing values add neither weight nor a bin.
        if (!MissingValue.isMissing(value)) {
            this.totalWeight += weight;
            this.binList.update(value ,weight);
            // Compression waits until the list exceeds the cached allowance on top of the bin
            // limit, not just the bin limit.
            if (this.binList.size() 
                    > this.ordStatSettings.getMaxNumOfCachedBins() 
                    + this.ordStatSettings.getMaxNumOfBins()) {
                compressBinList();
            }
        }
    }

    public void update(final double value) {
        update(value, 1);
    }

    /**
     * Post operation for EFBining mapper, do compression of bin list to
     * mapper .
     **/
    public void doMapPostOp() {
        // Compress before taking the ranges so both ranges come from the final mapper bins. The
        // second call excludes zeros and feeds the zero-as-missing merge.
        compressBinList();
        Tuple2<Double, Double> compressRange = binList.getCompressRange(this.ordStatSettings.getCompressRangeThreshold(), false);
        this.compressLower = compressRange.first;
        this.compressUpper = compressRange.second;
        compressRange = binList.getCompressRange(this.ordStatSettings.getCompressRangeThreshold(), true);
        this.compressLowerWithoutZero = compressRange.first;
        this.compressUpperWithoutZero = compressRange.second;
    }

    
    /**
     * Nothing switches the flag back. Validity starts true and is cleared for good by the first
     * bin with a negative lower bound.
     */
    public void setTreatZeroAsMissing(){
        this.treatZeroAsMissing = true;
        this.isValidStatAfterZeroInf = true;
    }
    
    public boolean isValidStatAfterZeroInf(){
        return this.isValidStatAfterZeroInf;
    }
    
    public double getMinValueWithoutZero(){
        return this.minValueWithoutZero;
    }
    /**
     * Just merge weight and max/min value of another mapping result.
     *
     * @param other mapping results
     */
    public void mergeWeight(final EqualFreqBinning other) {
        // A null percentile list marks an object still in map state. The first merge switches it
        // to reduce state, which clears this object's bins, weight and bounds.
        if (this.percentileList == null) {
            initInRed();
        }
        // Results with no positive weight leave bounds untouched, so empty mappers cannot shrink
        // or stretch the range.
        if (other.totalWeight > 0) {
            this.totalWeight += other.totalWeight;
            if (!treatZeroAsMissing){
                if (other.compressLower < this.compressLower) {
                    this.compressLower = other.compressLower;
                }
                if (other.compressUpper > this.compressUpper) {
                    this.compressUpper = other.compressUpper;
                }
            }else{
                if (other.compressLowerWithoutZero < this.compressLower) {
                    this.compressLower = other.compressLowerWithoutZero;
                }
                if (other.compressUpperWithoutZero > this.compressUpper) {
                    this.compressUpper = other.compressUpperWithoutZero;
                }
            }
        }
    }

    /**
     * extract method of mergeList for EFBiningResults .
     * Operation of parallel release / merge in proper order to merge equal
     *frequency bining from all mapping results. Such merge process is
     * curative but inevitably introduces new errors which are smaller than
     *method of one-reducer-merging. Re-compression process is performed
     *here.
     **/
    public void mergeWithWeight(final EqualFreqBinning other,
                                final double totalWeight,
                                final double totalMin,
                                final double totalMax) {
        // Captured before initInRed replaces binList, so this object's own bins can be replayed
        // into the new reduce-state list.
        final ScaBinList bins = this.binList;
        if (this.percentileList == null) {
            initInRed();
            this.totalWeight = totalWeight;
            this.compressLower = totalMin;
            this.compressUpper = totalMax;
            if (bins != null) {
                if (MissingValue.isMissing(this.range)) {
                    this.range = Double.MAX_VALUE;
                    if (this.compressUpper > this.compressLower) {
                        this.range = this.compressUpper - this.compressLower;
                    }
                    // Example: range 100, compress-range threshold 0.05, 100 bins gives 2 * 100 /
                    // ((1 - 0.1) * 100 - 1) = 200 / 89, about 2.25. When range is
                    // Double.MAX_VALUE, doubling it overflows to positive infinity.
                    this.mergeThreshold = 2.0 * this.range
                            / ((1.0 - 2.0 * this.ordStatSettings.getCompressRangeThreshold())
                            * this.ordStatSettings.getMaxNumOfBins() - 1.0);
                    this.accumWeight = 0.0;
                    this.curMaxUpper = -Double.MAX_VALUE;
                    this.curPerctIndex = 0;
                    // The list may grow to 200 times the bin limit before a mid-merge compression.
                    this.maxCapacityForBinList = 200 * this.ordStatSettings
                            .getMaxNumOfBins();
                }
                // Percentiles are assigned cumulatively, so bins must arrive in ascending order.
                for (final ScaBin bin : bins) {
                    if (this.treatZeroAsMissing) {
                        if (bin.getLower() < 0){
                            this.isValidStatAfterZeroInf = false;
                            // A negative bin ends the call at once; the totals below are not
                            // assigned and other is not merged.
                            return;
                        }
                        // Only single-value bins at exactly zero are dropped. A bin spanning zero
                        // keeps all its weight.
                        if (bin.containOneValue()){
                            if (bin.getLower() == 0){
                                this.totalWeight -= bin.getWeight();
                                continue;
                            }else{
                                if (MissingValue.isMissing(this.minValueWithoutZero)){
                                    this.minValueWithoutZero = bin.getLower();
                                }else if (this.minValueWithoutZero > bin.getLower() ){
                                    this.minValueWithoutZero = bin.getLower();
                                }
                            }
                        } 
                    }
                    this.accumWeight += bin.weight;
                    if (this.curMaxUpper < bin.upper) {
                        this.curMaxUpper = bin.upper;
                    }
                    // Percentile thresholds here use the totalWeight argument, not the field.
                    this.curPerctIndex = calcApprPerctAndInterQuartMean(bin,
                            this.curMaxUpper, this.accumWeight, totalWeight,
                            this.curPerctIndex);
                    this.binList.pushBack(bin.clone());
                    this.binList.handleOverlapAndGap(this.mergeThreshold);
                    if (this.binList.size() > this.maxCapacityForBinList) {
                        compressBinList();
                    }
                }
            }
        }
        // Overwrites the field, including any zero weight subtracted above, with the caller's
        // totals before merging other.
        this.totalWeight = totalWeight;
        this.compressLower = totalMin;
        this.compressUpper = totalMax;
        merge(other);
    }

    /**
     * Operation of parallel release / merge in proper order to merge equal
     *frequency bining from all mapping results. Such merge process is
     * curative but inevitably introduces new errors which are smaller than
     *method of one-reducer-merging. Re-compression process is performed
     * here .
     *
     * @param otherBinning mapping results
     */
    public void merge(final EqualFreqBinning otherBinning) {
        // Once a negative value was seen in zero-as-missing mode, every later merge is a no-op.
        if (this.treatZeroAsMissing && !this.isValidStatAfterZeroInf){
            return;
        }
        if (this.percentileList == null) {
            initInRed();
        }
        EqualFreqBinning other = otherBinning;
        // A result with no bins contributes only weight and bounds, by the same rules as
        // mergeWeight.
        if (other.binList == null || other.binList.size() == 0) {
            if (other.totalWeight > 0) {
                this.totalWeight += other.totalWeight;
                if (!this.treatZeroAsMissing){
                    if (other.compressLower < this.compressLower) {
                        this.compressLower = other.compressLower;
                    }
                    if (other.compressUpper > this.compressUpper) {
                        this.compressUpper = other.compressUpper;
                    }
                }else{
                    if (other.compressLowerWithoutZero < this.compressLower) {
                        this.compressLower = other.compressLowerWithoutZero;
                    }
                    if (other.compressUpperWithoutZero > this.compressUpper) {
                        this.compressUpper = other.compressUpperWithoutZero;
                    }
                }
            }
            return;
        }
        // A missing range means the merge state is not yet set up. Bounds must be final before the
        // first bin-carrying merge, because the threshold is fixed then. If upper is not above
        // lower, the range stays Double.MAX_VALUE.
        if (MissingValue.isMissing(this.range)) {
            this.range = Double.MAX_VALUE;
            if (this.compressUpper > this.compressLower) {
                this.range = this.compressUpper - this.compressLower;
            }
            this.mergeThreshold = 2.0 * this.range
                    / ((1.0 - 2.0 * this.ordStatSettings.getCompressRangeThreshold())
                    * this.ordStatSettings.getMaxNumOfBins() - 1.0);
            this.accumWeight = 0.0;
            this.curMaxUpper = -Double.MAX_VALUE;
            this.curPerctIndex = 0;
            this.maxCapacityForBinList = 200 * this.ordStatSettings
                    .getMaxNumOfBins();
        }
        for (final ScaBin bin : other.binList) {
            if (this.treatZeroAsMissing) {
                if (bin.getLower() < 0){
                    this.isValidStatAfterZeroInf = false;
                    return;
                }
                if (bin.containOneValue()){
                    if (bin.getLower() == 0){
                        this.totalWeight -= bin.getWeight();
                        continue;
                    }else{
                        if (MissingValue.isMissing(this.minValueWithoutZero)){
                            this.minValueWithoutZero = bin.getLower();
                        }else if (this.minValueWithoutZero > bin.getLower() ){
                            this.minValueWithoutZero = bin.getLower();
                        }
                    }
                } 
            }
            this.accumWeight += bin.weight;
            if (this.curMaxUpper < bin.upper) {
                this.curMaxUpper = bin.upper;
            }
            this.curPerctIndex = calcApprPerctAndInterQuartMean(bin,
                    this.curMaxUpper, this.accumWeight, this.totalWeight,
                    this.curPerctIndex);
            // Bins are cloned so later merging in this list cannot change the other result's bins.
            this.binList.pushBack(bin.clone());
            this.binList.handleOverlapAndGap(this.mergeThreshold);
            if (this.binList.size() > this.maxCapacityForBinList) {
                compressBinList();
            }
        }

    }

    /**
     * Post operation for EFBining reducer, do compression of bin list to
     * reducer .
     **/
    public void doReducePostOp() {
        // The final size is the cluster count, not the per-stage bin limit.
        this.binList.compress(this.ordStatSettings.getMaxNumOfClusters(),
                this.ordStatSettings.getCompressRangeThreshold());
    }

    /**
     * Operation for EFBining reducer, which merge EFbinings into connected
     * bigger EFbining by compressing process .
     **/
    public void merge(final List<? extends EqualFreqBinning> mapResults) {
        if (this.percentileList == null) {
            initInRed();
        }

        // The total weight must be known before any bin is processed, since each percentile
        // threshold is a fraction of it.
        for (EqualFreqBinning mapResult : mapResults) {
            EqualFreqBinning stat = mapResult;
            this.totalWeight += stat.totalWeight;
        }

        final List<ScaBinList> vecBinList = new ArrayList<ScaBinList>(
                mapResults.size());
        for (EqualFreqBinning mapResult : mapResults) {
            EqualFreqBinning stat = mapResult;
            if (!(stat.binList instanceof ArrScaBinList)) {
                throw new ACException("Unknow type of bin list",
                        ACMessages.INTERNAL_ERROR);
            }
            // Cloned because pop consumes the list, which would otherwise drain the map results.
            // Lists of any other type are rejected.
            vecBinList.add(((ArrScaBinList) stat.binList).clone());
        }

        final double range = getCompressRangeFromBinLists(vecBinList);
        final double mergeThreshold = 2.0 * range
                / ((1.0 - 2.0 * this.ordStatSettings.getCompressRangeThreshold())
                * this.ordStatSettings.getMaxNumOfBins() - 1.0);

        // Each mapper's list contributes its head bin, tagged with its list index so the next bin
        // can be pulled from the same list.
        final List<Tuple2Bin> frontList = new ArrayList<Tuple2Bin>(vecBinList
                .size());
        for (int i = 0; i < vecBinList.size(); ++i) {
            if (vecBinList.get(i).size() > 0) {
                frontList.add(new Tuple2Bin(vecBinList.get(i).pop(),
                        Integer.valueOf(i)));
            }
        }

        // K-way merge: frontList stays sorted by Tuple2Bin ordering, and the smallest head is
        // always at index 0.
        Collections.sort(frontList);
        double accumWeight = 0.0;
        double curMaxUpper = -Double.MAX_VALUE;
        int curPerctIndex = 0;
        final int maxCapacityForBinList = 200
                * this.ordStatSettings.getMaxNumOfBins();

        while (!frontList.isEmpty()) {
            final Tuple2Bin binWithIndex = frontList.get(0);
            final ScaBin bin = binWithIndex.first;
            final int curMapIndex = binWithIndex.second.intValue();
            frontList.remove(0);
            if (vecBinList.get(curMapIndex).size() > 0) {
                final Tuple2Bin tupBin = new Tuple2Bin(vecBinList.get(
                        curMapIndex).pop(), Integer.valueOf(curMapIndex));
                int insertPos = Collections.binarySearch(frontList, tupBin);
                if (insertPos < 0) {
                    // binarySearch returns -(insertion point) - 1 when no equal element exists;
                    // this turns it back into the insertion point.
                    insertPos = -insertPos - 1;
                }
                frontList.add(insertPos, tupBin);
            }

            accumWeight += bin.weight;
            if (curMaxUpper < bin.upper) {
                curMaxUpper = bin.upper;
            }
            curPerctIndex = calcApprPerctAndInterQuartMean(bin, curMaxUpper,
                    accumWeight, this.totalWeight, curPerctIndex);
            // No clone here: the bins come from the private copies made above.
            this.binList.pushBack(bin);
            this.binList.handleOverlapAndGap(mergeThreshold);
            if (this.binList.size() > maxCapacityForBinList) {
                compressBinList();
            }
        }
        this.curMaxUpper = curMaxUpper;
        this.binList.compress(this.ordStatSettings.getMaxNumOfClusters(),
                this.ordStatSettings.getCompressRangeThreshold());
    }

    public ScaOrdStat getDerivedStatistics() {
        final ScaOrdStat ordStat = new ScaOrdStat();
        // Bin list and percentile list are shared, so later merges on this object change the
        // returned statistics.
        ordStat.binList = this.binList;//no deep copy needed.
        ordStat.percentileList = this.percentileList;
        ordStat.totalWeight = this.totalWeight;

        return ordStat;
    }

    /**
     * The core method for EqualFreqBining ,which can calculate approximate
     * equal frequency binings of a continuous variable. It has Map-Reduce
     * structure. In the Map process, it firstly builds a ScaBins of each
     * DataBlock. In the Reduce side, it merges the ScaBinss which are
     * available from all DataBlocks. Do calculating the equal frequency
     * binings at last.
     *
     * Key steps of compression algorithm are as follow:
     * 1. Calculating the range(difference between max and min)
     * 2. Setting the compressThreshold(a bin weight boundary so that bins
     * with lower weighted frequency will be merged)
     * 3. Sequential merging operation.
     * 4. Calculating approximate percentiles by worm-hole method.
     *
     * @return approximate equal frequency binings
     */
    public double[] getEFBiningCutPoints() {
        // Non-distributed path: after map post-processing, this object's bins are moved into a
        // temporary result and merged back in. initNoMR, unlike initInRed, keeps totalWeight and
        // the bounds gathered by update, so the threshold and percentiles use them.
        if (this.percentileList == null) {
            doMapPostOp();
            final EqualFreqBinning other = new EqualFreqBinning();
            other.binList = this.binList;
            setBinList(null);
            initNoMR();
            merge(other);
            doReducePostOp();
        }

        // A single bin yields no cut points
        if (binList.size() == 1) {
            return new double[0];
        }

        // The cut points use the percentages for equal-frequency binning, which are looked up in
        // the percentile list.
        final PercentileList percts = this.percentileList
                .getPercentiles(this.ordStatSettings.getPercentages4EFBinning());
        final List<Double> cutPoints = new ArrayList<Double>();

        for (int i = 0; i < percts.size(); i++) {
            final double cutPoint = percts.get(i).getValue();
            if (i > 0) {
                // Later points within 1e-14 of the previous point, or equal to curMaxUpper, are
                // dropped; the first point is always kept. curMaxUpper is the running max upper
                // recorded by the single-list merge paths.
                if ((Math.abs(cutPoints.get(cutPoints.size() - 1) - cutPoint) > 1e-14)
                        && (cutPoint != this.curMaxUpper)) {
                    cutPoints.add(cutPoint);
                }
            } else {
                cutPoints.add(cutPoint);
            }
        }
        return ACUtils.toDArray(cutPoints);
    }

    @Override
    public void writeObject(final DataOutput dataOutput) throws IOException {
        // Field order must match readObject exactly.
        dataOutput.writeDouble(this.totalWeight);
        dataOutput.writeDouble(this.compressLower);
        dataOutput.writeDouble(this.compressUpper);
        dataOutput.writeDouble(this.compressLowerWithoutZero);
        dataOutput.writeDouble(this.compressUpperWithoutZero);
        EFBinSerializationUtils.writeScaBinList(this.binList, dataOutput);
        ACSerializationUtils.writeObject(EFBiningSettings.class,
                this.ordStatSettings, dataOutput);
    }

    @Override
    public Object readObject(final DataInput dataInput) throws IOException {
        this.totalWeight = dataInput.readDouble();
        this.compressLower = dataInput.readDouble();
        this.compressUpper = dataInput.readDouble();
        this.compressLowerWithoutZero = dataInput.readDouble();
        this.compressUpperWithoutZero = dataInput.readDouble();
        this.binList = EFBinSerializationUtils.readScaBinList(dataInput,
                new ScaBinListFactory());
        this.ordStatSettings = ACSerializationUtils
                .readObject(EFBiningSettings.class, dataInput);
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only binList and totalWeight take part, as in equals; bounds and settings are ignored.
        result = prime * result
                + ((this.binList == null) ? 0 : this.binList.hashCode());
        long temp;
        temp = Double.doubleToLongBits(this.totalWeight);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final EqualFreqBinning other = (EqualFreqBinning) obj;
        if (this.binList == null) {
            if (other.binList != null) {
                return false;
            }
        } else if (!this.binList.equals(other.binList)) {
            return false;
        }
        if (Double.doubleToLongBits(this.totalWeight) != Double
                .doubleToLongBits(other.totalWeight)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder("MRApprOrdStat [totalWeight=")
                .append(this.totalWeight).append(", binList=")
                .append(this.binList).append("]").toString();
    }

    public double getTotalWeight() {
        return this.totalWeight;
    }

    public double getCompressLower() {
        return this.compressLower;
    }

    public double getCompressUpper() {
        return this.compressUpper;
    }

    public ScaBinList getBinList() {
        return this.binList;
    }

    public void setBinList(final ScaBinList binList) {
        this.binList = binList;
    }

    /**
     * Help function of compressing bin list .
     */
    private void compressBinList() {
        // Compresses to the per-stage bin limit, unlike the cluster count used at the end of
        // reduce.
        this.binList.compress(this.ordStatSettings.getMaxNumOfBins(),
                this.ordStatSettings.getCompressRangeThreshold());
    }

    /**
     * Help function to calculate approx percentiles from one bin .
     *
     * @param bin New ScaBin to calculate statistics
     * @return index of the first percentile not yet reached
     */
    private int calcApprPerctAndInterQuartMean(final ScaBin bin,
            final double curMaxUpper, final double accumWeight,
            final double totalWeight, final int curPerctIndex) {
        // Percentiles are sorted ascending, so scanning stops at the first one not yet reached.
        // One bin can fill several. Example: total 100, percentages 0.25 and 0.5, accumulated
        // weight 60: both are set and 2 is returned.
        int updatePerctIndex = curPerctIndex;
        for (; updatePerctIndex < this.percentileList.size(); ++updatePerctIndex) {
            final Percentile percentile = this.percentileList
                    .get(updatePerctIndex);
            if (accumWeight >= percentile.getPercentage() * totalWeight) {
                percentile.lower = bin.lower;
                // The upper value is the running max upper over all bins so far, not just this
                // bin's upper, because merged bins may overlap.
                percentile.upper = curMaxUpper;
                percentile.value = bin.mean;
            } else {
                break;
            }
        }

        return updatePerctIndex;
    }

    private double getCompressRangeFromBinLists(
            final List<ScaBinList> vBinList) {
        double maxUpper = -Double.MAX_VALUE;
        double minLower = Double.MAX_VALUE;
        for (final ScaBinList binList : vBinList) {
            // Trims the given fraction of bins from each end of every list. Example: 100 bins and
            // threshold 0.05 give begin 5 and end 94. An empty list gives begin 0 and end -1, and
            // both checks skip it.
            final int beginIndex = (int) (binList.size() * this.ordStatSettings
                    .getCompressRangeThreshold());
            final int endIndex = binList.size() - beginIndex - 1;
            if ((beginIndex >= 0) && (beginIndex < binList.size())) {
                final double lower = binList.get(beginIndex).lower;
                if (lower < minLower) {
                    minLower = lower;
                }
            }
            if ((endIndex >= 0) && (endIndex < binList.size())) {
                final double upper = binList.get(endIndex).upper;
                if (upper > maxUpper) {
                    maxUpper = upper;
                }
            }
        }
        // If no list gives a usable pair, the range is Double.MAX_VALUE.
        double range = Double.MAX_VALUE;
        if (maxUpper > minLower) {
            range = maxUpper - minLower;
        }
        return range;
    }

    private void initInMap() {
        this.totalWeight = 0.0;
        this.binList = new ScaBinListFactory()
                .createBinList(this.ordStatSettings.getMaxNumOfBins());
        // A null percentile list marks map state; merge methods test it to switch to reduce state.
        this.percentileList = null;
    }

    private void initInRed() {
        this.totalWeight = 0.0;
        this.compressLower = Double.POSITIVE_INFINITY;
        this.compressUpper = Double.NEGATIVE_INFINITY;
        this.binList = new ScaBinListFactory()
                .createBinList(this.ordStatSettings.getMaxNumOfBins());

        this.percentileList = new PercentileList();
        for (Double d : this.ordStatSettings.getPercentages()) {
            final double percentage = d.doubleValue();
            this.percentileList.add(new Percentile(percentage));
        }
        this.percentileList.sort();
    }
    
    /**
     * Unlike initInRed, this leaves totalWeight and the compress bounds as they are.
     */
    private void initNoMR() {
        this.binList = new ScaBinListFactory()
                .createBinList(this.ordStatSettings.getMaxNumOfBins());

        this.percentileList = new PercentileList();
        for (Double d : this.ordStatSettings.getPercentages()) {
            final double percentage = d.doubleValue();
            this.percentileList.add(new Percentile(percentage));
        }
        this.percentileList.sort();
    }
}
