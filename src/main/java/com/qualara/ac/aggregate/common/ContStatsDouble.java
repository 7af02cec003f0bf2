/*
 * Accumulates weighted statistics over real values for one column: total weight, min, max, second
 * and third largest, a running mean and sum of squared deviations, and the bounded POOL and MERGE
 * lists kept by the base class. The stats set built in the constructor fixes which of these are
 * kept, and cloneEmpty shares it. Values enter through update, partial results are merged through
 * combine, and dump and restore move the state to and from a flat Record for intermediate
 * aggregation. dump, dumpEmpty, the single-value dump and restore all use one fixed field order,
 * so they must change together.
 */
package com.qualara.ac.aggregate.common;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Implementation of statistical method for continuous variables of DOUBLE type.
 */
public final class ContStatsDouble extends ContStatsBase {

    // which stats will be tracked
    private EnumSet<FunctionsToStats.AggregationStat> stats = null;

    // minimum value encountered
    private double minX = 0.0;
    // maximum value encountered
    private double maxX = 0.0;
    // second-largest and third-largest values, if tracked
    private Double secondMaxX = null;
    /**
     * The second and third largest stay null until enough values have been ranked, whereas minX
     * and maxX mean something only while sumFreq is above zero.
     */
    private Double thirdMaxX = null;
    
    // total sum of frequency weights
    private double sumFreq = 0.0;

    // mean of values accumulated so far
    private double meanX = 0.0;
    // sum of squared deviations about the mean
    private double moment2X = 0.0;


    /**
     * Create an empty object, to be populated by the update methods, which
     * will receive field data as specific DataVal scalar type objects
     *
     * @param functionSet set of aggregation functions; methods will not
     * compute statistics not in this set. Ignored methods return values
     * will be null
     * @param maxListSize upper limit on the length of lists when the
     * functions POOL or MERGE are requested. When this limit is hit,
     * the list is dropped
     */
    public ContStatsDouble(EnumSet<AggregationFunction> functionSet, Long maxListSize) {
        super(maxListSize);
        // Every later branch depends on this set: getters, dump and restore all test membership in
        // it, and restore expects exactly stats.size() fields.
        stats = FunctionsToStats.getStatSet(functionSet);
    }
    
    /**
     * Leaves stats null, so cloneEmpty must assign stats before the object is used, because nearly
     * every method dereferences it.
     */
    private ContStatsDouble(Long maxListSize ) {
        super(maxListSize);
    }
    
    public ContStatsDouble cloneEmpty() {
        ContStatsDouble ec = new ContStatsDouble(getMaxListSize());
        // The clone shares this same EnumSet instance, so both objects track identical statistics
        // and dump matching layouts, which combine requires.
        ec.stats = this.stats;
        return ec;
    }
    
    public boolean isEmpty() {
        // Emptiness rests only on the weight total; restore sets it to 1.0 when data was restored
        // without a weight, so such an object does not read as empty.
        return sumFreq == 0.0;
    }

    public void empty() {
        this.minX = 0.0;
        this.maxX = 0.0;
        this.secondMaxX = null;
        this.thirdMaxX = null;
        this.sumFreq = 0.0;
        this.meanX = 0.0;
        this.moment2X = 0.0;
        emptyListValues();
    }
       
    /**
     * Min and max are reported only after some weighted value and only if tracked, because minX
     * and maxX start at 0.0 and would otherwise look like real data.
     */
    public Tuple2<Number, Number> getExtrema() {
        Double min = null;
        Double max = null;
        if (sumFreq > 0.0) {
            if (stats.contains(FunctionsToStats.AggregationStat.STMIN))
                min = minX;
            if (stats.contains(FunctionsToStats.AggregationStat.STMAX))
                max = maxX;
        }
        return new Tuple2<>(min, max);
    }

    public Double getMean() {
        // The mean is gated on STSUM because the STSUM slot holds the running mean, from which
        // getSum derives the total.
        return (sumFreq > 0.0 && stats.contains(FunctionsToStats.AggregationStat.STSUM)) ? 
                    meanX :
                    null;
    }
    
    public Number getSum() {
        // The sum is rebuilt as mean times total weight; for values 2 and 4 with weight 1 each,
        // meanX is 3 and sumFreq 2, giving 6.
        return (sumFreq > 0.0 && stats.contains(FunctionsToStats.AggregationStat.STSUM)) ? 
                    meanX * sumFreq :
                    null;
    }
    
    public Double getSumOfSquares() {
        // Recovered from the squared deviations as moment2X plus n times the mean squared; for 2
        // and 4 that is 2 + 2·9 = 20 = 4 + 16.
        return (sumFreq > 0.0 && stats.contains(FunctionsToStats.AggregationStat.STSSQ)) ? 
                    (moment2X + sumFreq * meanX * meanX) :
                    null;
    }
        
    public Double getStdDev() {
        // Takes the square root of the variance, so it is null in exactly the cases where
        // getVariance is null.
        Double stdDev = getVariance();
        if (stdDev != null) {
            stdDev = Math.sqrt(stdDev);
        }
        return stdDev;
    }
    
    public Double getVariance() {
        // The sample variance divides by the total weight minus one, so it needs a weight above 1;
        // for 2 and 4, moment2X is 2 and the variance is 2/(2−1) = 2.
        return (stats.contains(FunctionsToStats.AggregationStat.STSSQ) && sumFreq > 1.0) ?
                    (moment2X / (sumFreq - 1.0)) : 
                    null;
    }
    
    public Double getSumFreqWeights() {
        // Unlike the other getters this is not gated on sumFreq, so an empty object that tracks
        // the count reports 0.0.
        return (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ)) ? 
                    sumFreq :
                    null;
    }
    
    public Number[] getTopThree() {
        Double[] tops = new Double[]{null, null, null};
        // The richest tracked rank decides the fill: ST3RD fills all three slots, ST2ND the first
        // two and STMAX only the first; ranks that are untracked or not yet seen stay null.
        if (sumFreq > 0.0) {
            if (stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
                tops[2] = thirdMaxX;
                tops[1] = secondMaxX;
                tops[0] = maxX;
            }
            else if (stats.contains(FunctionsToStats.AggregationStat.ST2ND)) {
                tops[1] = secondMaxX;
                tops[0] = maxX;
            }
            else if (stats.contains(FunctionsToStats.AggregationStat.STMAX)) {
                tops[0] = maxX;
            }
        }
        return tops; 
    }
    
    /**
     * Maps each function to its getter and wraps the result as a RealVal; POOL and MERGE return
     * list values directly, and functions with no case here, such as MODE and PERCENTILE, leave s
     * null.
     */
    public DataVal getFunctionValue(AggregationFunction f) {
        Double  s = null;
        switch (f) {
            case COUNTNONNULL:
                s = getSumFreqWeights();
                break;
            case MAX:
                s = (Double) getExtrema()._2();
                break;
            case MIN:
                s = (Double) getExtrema()._1();
                break;
            case SECONDLARGEST:
                s = (Double) getTopThree()[1];
                break;
            case THIRDLARGEST:
                s = (Double) getTopThree()[2];
                break;
            case SUM:
                s = (Double) getSum();
                break;
            case MEAN:
                s = getMean();
                break;
            case SUMOFSQUARES:
                s = getSumOfSquares();
                break;
            case STDDEV:
                s = getStdDev();
                break;
            case VARIANCE:
                s = getVariance();
                break;
            case POOL:
                return makePoolListVal();
            case MERGE:
                return makeMergeListVal();
        }
        // A null, infinite or NaN statistic becomes a null RealVal, so a non-finite result is
        // reported as missing rather than as a number.
        return  s == null || s.isInfinite() || s.isNaN() ?
                  (DataVal) RealVal.makeNull() :
                  (DataVal) new RealVal(s.doubleValue());
    }


    /**
     * Writes data only when values were accumulated, in the order STSUMFREQ, STSSQ, STSUM, STMIN,
     * ST3RD, ST2ND, STMAX, POOL, MERGE, which is the order restore reads; the third largest comes
     * before the second.
     */
    public Record dump() {
        if (sumFreq > 0.0) {
            int ix = 0;
            DataVal[] interStats = new DataVal[stats.size()];
           
            if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ)) {
                interStats[ix++] = new RealVal(sumFreq);
            }
            if (stats.contains(FunctionsToStats.AggregationStat.STSSQ)) {
                interStats[ix++] = new RealVal(moment2X);
            }
            if (stats.contains(FunctionsToStats.AggregationStat.STSUM)) {
                // The STSUM slot carries meanX, not the sum; restore reads it back as the mean.
                interStats[ix++] = new RealVal(meanX);
            }      
            if (stats.contains(FunctionsToStats.AggregationStat.STMIN)) {
                interStats[ix++] = new RealVal(minX);
            }
            if (stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
                interStats[ix++] = thirdMaxX == null ?
                        RealVal.makeNull() :
                        new RealVal(thirdMaxX.doubleValue());
            }            
            if (stats.contains(FunctionsToStats.AggregationStat.ST2ND)) {
                interStats[ix++] = secondMaxX == null ?
                        RealVal.makeNull() :
                        new RealVal(secondMaxX.doubleValue());
            }
            if (stats.contains(FunctionsToStats.AggregationStat.STMAX)) {
                interStats[ix++] = new RealVal(maxX);
            }           
            if (stats.contains(FunctionsToStats.AggregationStat.POOL)) {
                interStats[ix++] = makePoolListVal();
            }
            if (stats.contains(FunctionsToStats.AggregationStat.MERGE)) {
                interStats[ix++] = makeMergeListVal();
            }
            
            // The returned Record is a read-only view over the array built here, one field per
            // tracked statistic.
            return new Record() {
                @Override
                public DataVal getField(int pos) {
                    return interStats[pos];
                }

                @Override
                public int getNumFields() {
                    return interStats.length;
                }
            };
        }
        else {
            return dumpEmpty();
        }
    }

    public Record dump(DataVal x, double freqWeight) {
        // Null or non-real input, or a weight of zero or less, yields the empty layout, which
        // restore turns back into an empty object.
        if (x.isNull() || !(x.getDataType().isRealType())  || freqWeight <= 0.0) {
            return dumpEmpty();
        }
        else {
            return dump(((RealVal)x).getVal(), freqWeight);
        }
    }
    
    public int restore(Record interStats, int startIx) {
        // Returns 0 and leaves the state untouched when startIx is negative or fewer than
        // stats.size() fields remain, so a zero count signals a short record.
        if ( startIx  < 0 ||
             interStats.getNumFields() - startIx < stats.size()) {
            return 0;
        }
        // The following empty() call clears the state first, so fields whose slot holds null keep
        // their empty defaults rather than values from an earlier restore.
        int consumed = 0; 
        
        // make sure you're empty
        empty();
        RealVal statVal;
        ListVal listVal;
        // Tracks whether any slot held data, for layouts where no weight slot exists or the weight
        // read is zero.
        boolean nonEmpty = false;
        if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ)) {           
            // Fields are read in the order dump writes them, and each read advances consumed; a
            // slot of an unexpected type fails the cast.
            statVal = (RealVal) interStats.getField(startIx + consumed++);
            sumFreq = statVal.getVal();
            nonEmpty = sumFreq > 0.0;
        } 
        if (stats.contains(FunctionsToStats.AggregationStat.STSSQ)) {
            statVal = (RealVal) interStats.getField(startIx + consumed++);
            if (!statVal.isNull()) {
                moment2X = statVal.getVal();
                nonEmpty = true;
            }
         }

        if (stats.contains(FunctionsToStats.AggregationStat.STSUM)) {
            statVal = (RealVal) interStats.getField(startIx + consumed++);
            if (!statVal.isNull()) {
                meanX = statVal.getVal();
                nonEmpty = true;
            }
        }
        
        if (stats.contains(FunctionsToStats.AggregationStat.STMIN)) {
            statVal = (RealVal) interStats.getField(startIx + consumed++);
            if (!statVal.isNull()) {
                minX = statVal.getVal();
                nonEmpty = true;
            }
        }
        
        if (stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
            statVal = (RealVal) interStats.getField(startIx + consumed++);
            // A null rank keeps the corresponding largest value null, matching an object that had
            // seen too few values to fill that rank.
            if (statVal.isNull()) {
                thirdMaxX = null;
            }
            else {
                thirdMaxX = statVal.getVal();
                nonEmpty = true;
            }
        }
        
        if (stats.contains(FunctionsToStats.AggregationStat.ST2ND)) {
            statVal = (RealVal) interStats.getField(startIx + consumed++);
            if (statVal.isNull()) {
                secondMaxX = null;
            }
            else {
                secondMaxX = statVal.getVal();
                nonEmpty = true;
            }
        }
        
        if (stats.contains(FunctionsToStats.AggregationStat.STMAX)) {
            statVal = (RealVal) interStats.getField(startIx + consumed++);
            if (!statVal.isNull()) {
                maxX = statVal.getVal();
                nonEmpty = true;
            }
        }
        
        if (stats.contains(FunctionsToStats.AggregationStat.POOL)) {
            listVal = (ListVal) interStats.getField(startIx + consumed++);
            // A null list value, which dump writes once the pool was dropped for exceeding its
            // size limit, leaves the pool dropped here as well.
            restorePoolValues(listVal);
            if (listVal.size() != 0) {
                nonEmpty = true;
            }
        }

         if (stats.contains(FunctionsToStats.AggregationStat.MERGE)) {
            listVal = (ListVal) interStats.getField(startIx + consumed++);
            restoreMergeValues(listVal);
            if (listVal.size() != 0) {
                nonEmpty = true;
            }
        }
         
         // When data was restored without any weight, the weight becomes 1.0 so isEmpty and the
         // sumFreq-gated getters treat the object as holding data; a dumpEmpty record leaves
         // nonEmpty false and stays empty.
         if (nonEmpty && sumFreq == 0.0) {
             sumFreq = 1.0;
         }
         
         return consumed;
    }
    
    /**
     * Real values feed the lists and then the moments; a LIST value feeds the lists and adds its
     * weight through update(0.0, freqWeight), so 0.0 also enters the mean and extrema. Null values
     * and other types change nothing and return false.
     */
    public boolean update(DataVal x, double freqWeight) {
        boolean updateOK = false;
        if (!x.isNull() && x.getDataType().isRealType()) {
            if (stats.contains(FunctionsToStats.AggregationStat.POOL)) {
                updatePoolValues(x, freqWeight);
            }
            if (stats.contains(FunctionsToStats.AggregationStat.MERGE)) {
                updateMergeValues(x, freqWeight);
            }
            updateOK = update(((RealVal) x).getVal(), freqWeight);
        } else if (!x.isNull() && x.getDataType() == DataVal.DataType.LIST) {
            if (stats.contains(FunctionsToStats.AggregationStat.POOL)) {
                updatePoolValues(x, freqWeight);
            }
            if (stats.contains(FunctionsToStats.AggregationStat.MERGE)) {
                updateMergeValues(x, freqWeight);
            }
            updateOK = update(0.0, freqWeight);
        } 
        return updateOK;
    }
  
    /**
     * Returns false for another class, or when the other object does not track every statistic
     * tracked here.
     */
    public boolean combine(ContStats otherStats) {
        if (!(otherStats instanceof ContStatsDouble)) {
            return false;
        }
        ContStatsDouble otherStatsD = ((ContStatsDouble) otherStats);
        boolean success = true;
        // otherStats must track every statistic tracked here
        if (otherStatsD.stats.containsAll(stats)) {
            // When this side is empty, the other side's scalars are copied as a whole, because
            // this side's 0.0 min and max are not real data and must not enter comparisons.
            if (sumFreq == 0.0) {
                if (otherStatsD.sumFreq != 0.0) {
                    minX = otherStatsD.minX;
                    maxX = otherStatsD.maxX;
                    secondMaxX = otherStatsD.secondMaxX;
                    thirdMaxX = otherStatsD.thirdMaxX;
                    sumFreq = otherStatsD.sumFreq;
                    meanX = otherStatsD.meanX;
                    moment2X = otherStatsD.moment2X;
                }
                // else other DataCollection is empty as well; do nothing                    
            } else if (otherStatsD.sumFreq != 0.0) {
                // With second or third largest tracked, the other side's top values, up to three,
                // go through the same ranking as single updates, so the merged top three are
                // chosen from up to six candidates.
                if (stats.contains(FunctionsToStats.AggregationStat.ST2ND)
                    ||
                    stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
                    updateTopThree(otherStatsD.maxX);
                    if (otherStatsD.secondMaxX != null) {
                        updateTopThree(otherStatsD.secondMaxX);
                    }
                    if (otherStatsD.thirdMaxX != null) {
                        updateTopThree(otherStatsD.thirdMaxX);
                    }
                }
                else {
                    if (otherStatsD.maxX > maxX) {
                        maxX = otherStatsD.maxX;
                    }
                }
                
                if (otherStatsD.minX < minX) {
                    minX = otherStatsD.minX;
                }
                // Worked example: {2,4} has weight 2, mean 3 and moment 2; {6} has weight 1, mean
                // 6 and moment 0. With diffMeans 3 and pooled weight 3, the moment becomes
                // 2+0+2·1·9/3 = 8 and the mean 3+1·3/3 = 4, matching 2, 4, 6 computed directly.
                double diffMeans = otherStatsD.meanX - meanX;
                double pooledFreq = sumFreq + otherStatsD.sumFreq;
                moment2X += otherStatsD.moment2X
                        + sumFreq * otherStatsD.sumFreq * diffMeans * diffMeans / pooledFreq;
                meanX += otherStatsD.sumFreq * diffMeans / pooledFreq;
                // sumFreq is added last because both formulas above need this side's weight from
                // before the merge.
                sumFreq += otherStatsD.sumFreq;
            }
            // List merging runs even when one side had no data, so a dropped list on either side
            // drops the merged list.
            combinePoolValues(otherStatsD);
            combineMergeValues(otherStatsD);
        } else {
            success = false;
        }
        return success;
    }
    
    /**
     * Describes one value x with weight freqWeight as that many identical copies: zero squared
     * deviation, mean, min and max all x, ranks two and three null. Lists are written empty, so
     * this record does not carry x into POOL or MERGE.
     */
    Record dump(double x, double freqWeight) {
        if (freqWeight > 0.0) {
            int ix = 0;
            DataVal[] interStats = new DataVal[stats.size()];
            
            if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ)) {
                interStats[ix++] = new RealVal(freqWeight);
            }
            if (stats.contains(FunctionsToStats.AggregationStat.STSSQ)) {
                interStats[ix++] = new RealVal(0.0);
            }
            if (stats.contains(FunctionsToStats.AggregationStat.STSUM)) {
                interStats[ix++] = new RealVal(x);
            }     
            if (stats.contains(FunctionsToStats.AggregationStat.STMIN)) {
                interStats[ix++] = new RealVal(x);
            }       
            if (stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
                interStats[ix++] = RealVal.makeNull();
            }
            if (stats.contains(FunctionsToStats.AggregationStat.ST2ND)) {
                interStats[ix++] = RealVal.makeNull();
            }
            if (stats.contains(FunctionsToStats.AggregationStat.STMAX)) {
                interStats[ix++] = new RealVal(x);
            }
          
            if (stats.contains(FunctionsToStats.AggregationStat.POOL)) {
                interStats[ix++] = makeListVal(new ArrayList<>());
            }
            
            if (stats.contains(FunctionsToStats.AggregationStat.MERGE)) {
                interStats[ix++] = makeListVal(new ArrayList<>());
            }
          
            return new Record() {
                @Override
                public DataVal getField(int pos) {
                    return interStats[pos];
                }
                @Override
                public int getNumFields() {
                    return interStats.length;
                }
            };
        } else {
            return dumpEmpty();
        }
    }
    
    /**
     * Applies one weighted value through a running update of the mean and the squared deviations;
     * NaN values and weights of zero or less are ignored and return false.
     */
    boolean update(double x, double freqWeight) {
        boolean updateOK = false;
        if (!Double.isNaN(x) && freqWeight > 0.0) {
            // The first value seeds both extrema, and ranks two and three stay null until later
            // values arrive.
            if (sumFreq == 0.0) {
                minX = x;
                maxX = x;
            } else if (stats.contains(FunctionsToStats.AggregationStat.ST2ND)
                    || stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
                updateTopThree(x);
                if (x < minX) {
                    minX = x;
                }
            } else {
                // The else-if is enough because after the first value minX ≤ maxX, so one x cannot
                // be both a new minimum and a new maximum.
                if (x < minX) {
                    minX = x;
                } else if (x > maxX) {
                    maxX = x;
                }
            }
            double deviation, prevSumFreq;
            prevSumFreq = sumFreq;
            sumFreq += freqWeight;
            deviation = x - meanX;
            // rescale before squaring when the plain deviation overflows
            if (deviation > Double.MAX_VALUE || deviation < -Double.MAX_VALUE) {
                // Dividing each term by the new total first keeps it finite; this is algebraically
                // the same as the plain branch, since ((x−m)/n)·w is the plain mean step and
                // ((x−m)/n)²·n·prev·w equals (x−m)²·prev·w/n.
                deviation = (x / sumFreq - meanX / sumFreq);
                meanX += deviation * freqWeight;
                moment2X += deviation * deviation * sumFreq * (prevSumFreq * freqWeight);
            } else {
                // Worked example: after 2, meanX is 2, sumFreq 1 and moment 0; adding 4 with
                // weight 1 gives deviation 2, sumFreq 2, meanX 2+2·1/2 = 3 and moment 0+4·(1·1/2)
                // = 2.
                meanX += deviation * freqWeight / sumFreq;
                moment2X += deviation * deviation * (prevSumFreq * freqWeight / sumFreq);
            }
            updateOK = true;
        }
        return updateOK;
    }

    boolean update(double x) {
        return update(x, 1.0);
    }

    /**
     * The empty layout puts weight 0.0 in the count slot, null in every other scalar slot and
     * empty lists in POOL and MERGE, using the same slot order as dump; restore turns it back into
     * an empty object.
     */
    Record dumpEmpty() {
        int ix = 0;
        final DataVal[] interStats = new DataVal[stats.size()];
        RealVal nullVal = RealVal.makeNull();
       
        if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ)) {
            interStats[ix++] = new RealVal(0.0);
        }
        if (stats.contains(FunctionsToStats.AggregationStat.STSSQ)) {
            interStats[ix++] = nullVal;
        }
        if (stats.contains(FunctionsToStats.AggregationStat.STSUM)) {
            interStats[ix++] = nullVal;
        }      
        if (stats.contains(FunctionsToStats.AggregationStat.STMIN)) {
            interStats[ix++] = nullVal;
        }       
        if (stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
            interStats[ix++] = nullVal;
        }
        if (stats.contains(FunctionsToStats.AggregationStat.ST2ND)) {
            interStats[ix++] = nullVal;
        }
        if (stats.contains(FunctionsToStats.AggregationStat.STMAX)) {
            interStats[ix++] = nullVal;
        }        
        if (stats.contains(FunctionsToStats.AggregationStat.POOL)) {
            interStats[ix++] = this.makeListVal(new ArrayList<DataVal>());
        }            
        if (stats.contains(FunctionsToStats.AggregationStat.MERGE)) {
            interStats[ix++] = this.makeListVal(new ArrayList<DataVal>());
        }          
        return new Record() {

            @Override
            public DataVal getField(int pos) {
                return interStats[pos];
            }

            @Override
            public int getNumFields() {
                return interStats.length;
            }
        };
    }

    /**
     * Shifts the ranks down on a tie or a new maximum, so equal values occupy separate ranks; with
     * max 5, second 3 and no third, x = 4 makes the second largest 4 and the third 3. maxX must
     * already hold a real value, which the first update provides.
     */
    private void updateTopThree(double x) {
        if (x >= maxX) {
            thirdMaxX = secondMaxX;
            secondMaxX = maxX;
            maxX = x;
        } else if (secondMaxX == null || x >= secondMaxX) {
            thirdMaxX = secondMaxX;
            secondMaxX = x;
        } else if (thirdMaxX == null || x > thirdMaxX) {
            thirdMaxX = x;
        }
    }
}
