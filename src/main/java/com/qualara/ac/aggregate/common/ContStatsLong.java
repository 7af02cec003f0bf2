/*
 * Accumulates statistics over weighted long integer observations. The minimum, maximum, second and
 * third largest values and the sum of frequency weights are kept in primitive fields. Mean, sum,
 * sum of squares, standard deviation and variance go to a child ContStatsDouble, which is built
 * only when the requested functions need it. Values enter through update, partial results are
 * merged through combine, and results leave through getFunctionValue as IntVal or RealVal. dump
 * and restore move the state through a flat Record in a fixed field order: the child's fields (or
 * the weight sum), then min, third, second, max, pool and merge.
 */
package com.qualara.ac.aggregate.common;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.utilities.functional.Tuple2;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Version of ContStats that is optimized for long integer values.
 * 
 * These are kept in separate variables and the DataVal's are constructed
 * on the fly when needed.
 *
 */
public class ContStatsLong extends ContStatsBase {
	
	/**
	 * Statistics derived from the function set; it decides which fields dump writes and restore
	 * reads, and which extrema update and the accessors maintain.
	 */
	private EnumSet<FunctionsToStats.AggregationStat> stats = null;
	/**
	 * Meaningful only while sumFreq is above zero; the first positive-weight observation
	 * overwrites both.
	 */
	private long minX = 0;
	private long maxX = 0;
	/**
	 * Stay null until enough observations arrive to fill them, and are tracked only when ST2ND or
	 * ST3RD is requested.
	 */
	private Long secondMaxX = null;
	private Long thirdMaxX = null;
	/**
	 * A value of zero marks the object as holding no data, and the extrema accessors check it
	 * before reporting anything.
	 */
	private double sumFreq = 0;		// SPSS sums, mean, SS etc. aggregation result variables are Double
	/**
	 * Null when no requested function needs double arithmetic; when present it also owns the
	 * weight sum used by isEmpty and getSumFreqWeights.
	 */
	private ContStatsDouble dblStats = null;

	/**
	 * Range bounds as doubles for getSum; the maximum becomes 2^63, but Math.round saturates at
	 * Long.MAX_VALUE for values at or above it.
	 */
	private final static double D_LONG_MAX_VALUE = Long.MAX_VALUE;
	private final static double D_LONG_MIN_VALUE = Long.MIN_VALUE;
	
	
	public ContStatsLong(EnumSet<AggregationFunction> functionSet, Long maxListSize) {		// maxListSize can be null
		super(maxListSize);
		// The child receives only the double-valued functions, and its dump fields are placed at
		// the front of this object's record.
		EnumSet<AggregationFunction> dblFunctions = FunctionsToStats.getDoubleSubset(functionSet);
		if (!dblFunctions.isEmpty())
			dblStats = new ContStatsDouble(dblFunctions, maxListSize);
		stats = FunctionsToStats.getStatSet(functionSet);
	}
	
	/**
	 * Leaves stats and dblStats null, so it is usable only through cloneEmpty, which fills them
	 * in.
	 */
	private ContStatsLong(Long maxListSize) {											// private empty constructor for cloneEmpty
		super(maxListSize);
	}
	
	@Override
	public ContStatsLong cloneEmpty() {
		ContStatsLong ec = new ContStatsLong(getMaxListSize());
		// The stats set is shared with this object, while the child gets its own empty clone so no
		// accumulated values are shared.
		ec.stats = this.stats;
		if (dblStats != null)
			ec.dblStats = this.dblStats.cloneEmpty();
		return ec;
	}

	
	// Accessors

	@Override
	public boolean isEmpty() {
		// With a child, emptiness follows the child's state; otherwise it follows this object's
		// own weight sum.
		return dblStats == null ? sumFreq == 0 : dblStats.isEmpty();
	}

	@Override
	public void empty() {
		minX = 0;
		maxX = 0;
		secondMaxX = null;
		thirdMaxX = null;
		sumFreq = 0;
		if (dblStats != null)
			dblStats.empty();
		emptyListValues();
	}

	@Override
	public Tuple2<Number, Number> getExtrema() {
		Long min = null;
		Long max = null;
		// Extrema are reported only after positive-weight data and only for requested statistics;
		// otherwise the slots are null.
		if (sumFreq > 0) {
			if (stats.contains(FunctionsToStats.AggregationStat.STMIN))
				min = minX;
			if (stats.contains(FunctionsToStats.AggregationStat.STMAX))
				max = maxX;
		}
		return new Tuple2<Number,Number>(min, max);
	}

	@Override
	public Double getMean() {
		return dblStats == null ? null : dblStats.getMean();
	}

	@Override
	public Number getSum() {
		Long sum = null;
		if (dblStats != null) {
			// The child is expected to return a Double sum; it is rounded to the nearest long, so
			// 12.5 gives 13.
			Double d = (Double)dblStats.getSum();
			if (d != null) {
				double dv = d;
				// dv == dv is false only for NaN, and infinities fall outside the bounds, so such
				// sums come back as null.
				if (dv == dv && D_LONG_MIN_VALUE <= dv && dv <= D_LONG_MAX_VALUE)		// rules out NaN and Inf
					sum = Math.round(dv);
			}
		}
		return sum;
	}

	@Override
	public Double getSumOfSquares() {
		return dblStats == null ? null : dblStats.getSumOfSquares();
	}

	@Override
	public Double getStdDev() {
		return dblStats == null ? null : dblStats.getStdDev();
	}

	@Override
	public Double getVariance() {
		return dblStats == null ? null : dblStats.getVariance();
	}

	@Override
	public Double getSumFreqWeights() {
		// Null when the weight count was not requested, even if data were seen.
		if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ))
			return dblStats == null ? sumFreq : dblStats.getSumFreqWeights();
		return null;
	}

	@Override
	public Number[] getTopThree() {
		Long tops[] = new Long[] { null, null, null };
		if (sumFreq > 0) {
			// Checks run from the widest request down: with ST3RD all three slots are filled, with
			// only ST2ND the first two, with only STMAX the first; other slots stay null.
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
	
	@Override
	public DataVal getFunctionValue(AggregationFunction function) {
		Number s = null;
		// Decides the type of a null result: count and double-derived functions give a null
		// RealVal, extrema and sum a null IntVal, and an unlisted function leaves s null and
		// yields a null RealVal.
		boolean isReal = true;
		switch (function) {
		case COUNTNONNULL:
			s = getSumFreqWeights();
			break;
		case MAX:
			s = getExtrema()._2();
			isReal = false;
			break;
		case MIN:
			s = getExtrema()._1();
			isReal = false;
			break;
		case SECONDLARGEST:
			s = getTopThree()[1];
			isReal = false;
			break;
		case THIRDLARGEST:
			s = getTopThree()[2];
			isReal = false;
			break;
		case SUM:
			s = getSum();
			isReal = false;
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
		default:
			break;
		}
		DataVal o;
		if (s == null)				// no data
			o = isReal ? RealVal.makeNull() : IntVal.makeNull();
		else if (s instanceof Double) {
			Double r = s.doubleValue();
			o = r.isInfinite() || r.isNaN() ? RealVal.makeNull() : new RealVal(r);
		}
		else
			o = new IntVal(s.longValue());
		return o;
	}

	// Saving and restoring
	
	@Override
	public Record dump() {
		// An empty object writes the same layout as dumpEmpty, so restore reads back the same
		// field count.
		if (isEmpty())
			return dumpEmpty();
		int ix = 0;
		// Sized by the number of requested statistics; the child's fields plus this object's own
		// must fit, which the assertion checks.
		final DataVal interStats[] = new DataVal[stats.size()];
		// When a child exists its fields take the place of the separate weight-sum field, because
		// restore reads the weight sum back from the child.
		if (dblStats != null) {							// get intermediates from child
			Record dblInters = dblStats.dump();
			int dblCount = dblInters.getNumFields();
			assert(dblCount <= interStats.length);
			for (int i = 0; i < dblCount; ++i)
				interStats[i] = dblInters.getField(i);
			ix = dblCount;
		}
		else if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ))
			interStats[ix++] = new RealVal(sumFreq);
		if (stats.contains(FunctionsToStats.AggregationStat.STMIN))
			interStats[ix++] = new IntVal(minX);
		if (stats.contains(FunctionsToStats.AggregationStat.ST3RD))
			interStats[ix++] = thirdMaxX == null ? IntVal.makeNull() : new IntVal(thirdMaxX);
		if (stats.contains(FunctionsToStats.AggregationStat.ST2ND))
			interStats[ix++] = secondMaxX == null ? IntVal.makeNull() : new IntVal(secondMaxX);
		if (stats.contains(FunctionsToStats.AggregationStat.STMAX))
			interStats[ix++] = new IntVal(maxX);
		if (stats.contains(FunctionsToStats.AggregationStat.POOL))
			interStats[ix++] = makePoolListVal();
		if (stats.contains(FunctionsToStats.AggregationStat.MERGE))
			interStats[ix++] = makeMergeListVal();
		// The anonymous Record reads the array captured here; the extrema were wrapped into new
		// values, so later updates to this object's fields do not change them.
		return new Record() { public DataVal getField(int pos) { return interStats[pos]; } public int getNumFields() { return interStats.length; }};
	}
	
	public Record dump(DataVal x, double freqWeight) {
		// Null, non-INT or non-positive-weight inputs produce the empty layout, so every call
		// yields a record that restore can read.
		if (x.isNull() || !(x.getDataType() == DataVal.DataType.INT) || freqWeight <= 0) 
			return dumpEmpty();
		return dump(((IntVal)x).getVal(), freqWeight);
	}
	
	/**
	 * Restores a set of intermediate statistics, starting at the requested position in the Record.
	 * 
	 * NOTE The 'stats' record must contain all of the statistics of this object, that is, be saved using the full set:
	 * different sets of intermediates cannot be saved/restored!
	 * 
	 * @param interStats  Given set of intermediate statistic values; these are assumed to have been
	 *  							made from 'dump' and 'cloneEmpty' of objects that use the same statistics functions.
	 * @param startIx       Index for starting the restore.
	 * @return              Number of fields in the record that were consumed.
	 */
	public int restore(Record interStats, int startIx) {
		// Returns 0 without touching state when fewer fields remain than stats.size(), the same
		// count dump used to size its whole record, child fields included.
		if (startIx < 0 || (interStats.getNumFields() - startIx < stats.size()))		// too few fields
			return 0;
		int consumed = 0;
		// Clears existing values first, so anything the record leaves null reverts to the empty
		// state.
		empty();
		boolean nonEmpty = false;
		if (dblStats != null) {
			// The child consumes its leading fields and reports how many, so this object's own
			// fields start after them; the child's weight sum is copied so the sumFreq checks here
			// agree with it.
			consumed = dblStats.restore(interStats, startIx);
			assert(consumed > 0);
			Double sFW = dblStats.getSumFreqWeights();
			if (sFW != null)
				sumFreq = sFW;
		}
		else if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ))
			sumFreq = ((RealVal)interStats.getField(startIx + consumed++)).getVal();
		// Any non-null extreme or non-empty list found below also marks the object as holding
		// data.
		nonEmpty = sumFreq > 0;
		IntVal statVal;
		if (stats.contains(FunctionsToStats.AggregationStat.STMIN)) {
			if (!(statVal = (IntVal)interStats.getField(startIx + consumed++)).isNull()) {
				minX = statVal.getVal();
				nonEmpty = true;
			}
		}
		if (stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
			IntVal thirdVal = (IntVal)interStats.getField(startIx + consumed++);
			if (thirdVal.isNull())
				thirdMaxX = null;
			else {
				thirdMaxX = thirdVal.getVal();
				nonEmpty = true;
			}
		}
		if (stats.contains(FunctionsToStats.AggregationStat.ST2ND)) {
			IntVal secondVal = (IntVal)interStats.getField(startIx + consumed++);
			if (secondVal.isNull())
				secondMaxX = null;
			else {
				secondMaxX = secondVal.getVal();
				nonEmpty = true;
			}
		}
		if (stats.contains(FunctionsToStats.AggregationStat.STMAX)) {
			IntVal maxVal;
			if (!(maxVal = (IntVal)interStats.getField(startIx + consumed++)).isNull()) {
				maxX = maxVal.getVal();
				nonEmpty = true;
			}
		}
		if (stats.contains(FunctionsToStats.AggregationStat.POOL)) {
			ListVal listVal = (ListVal)interStats.getField(startIx + consumed++);
			restorePoolValues(listVal);
			if (listVal.size() != 0)
				nonEmpty = true;
		}
		if (stats.contains(FunctionsToStats.AggregationStat.MERGE)) {
			ListVal listVal = (ListVal)interStats.getField(startIx + consumed++);
			restoreMergeValues(listVal);
			if (listVal.size() != 0)
				nonEmpty = true;
		}
		// A record can carry values but no weight, for example when STSUMFREQ is absent and there
		// is no child; sumFreq is then set to 1 so the extrema accessors, which require sumFreq
		// above zero, still report them.
		if (nonEmpty && sumFreq == 0)
			sumFreq = 1;
		return consumed;
	}

	
	// Updating data values
	
	/**
	 * Saves an observation, weighted appropriately, as statistics
	 * that are to be included in the final result row.
	 * The type of the current aggregate determines whether Min, Max, Sec, Third and List stats are collected
	 * @param x            Current aggregation variable value.
	 * @param freqWeight   Current frequency weight to apply.
	 * @return  False if 'x' could not be used to update the statistics, true otherwise.
	 */
	public boolean update(DataVal x, double freqWeight) {
		boolean updateOK = false;
		// Null values and types other than INT and LIST are rejected and leave the state
		// unchanged.
		if (x.isNull() || !(x.getDataType() == DataVal.DataType.INT)) { 
			if (x.isNull() || !(x.getDataType() == DataVal.DataType.LIST)) { 
    			return false;
    		}
    		else {
    			if(stats.contains(FunctionsToStats.AggregationStat.POOL))
            		updatePoolValues(x, freqWeight);
            	if(stats.contains(FunctionsToStats.AggregationStat.MERGE))
            		updateMergeValues(x, freqWeight);
    			// The placeholder also feeds min, max and the child's statistics, so a list counts
    			// toward the weight sum like any observation.
    			updateOK = update(0L, freqWeight);		// lists are counted with a placeholder value of 0
    		}
		}
		else {
			if(stats.contains(FunctionsToStats.AggregationStat.POOL))
        		updatePoolValues(x, freqWeight);
        	if(stats.contains(FunctionsToStats.AggregationStat.MERGE))
        		updateMergeValues(x, freqWeight);
			updateOK = update(((IntVal)x).getVal(), freqWeight);
		}
		return updateOK;
	}

	/**
	 * Aggregation of these statistics, in terms of the 'combine' step in the distributed algorithm. The other stats object
	 * must be of the same type as this one.
	 * @return  True if the statistics were combined, false otherwise.
	 */
	public boolean combine(ContStats otherStats) {
		// Combining requires another ContStatsLong whose statistics include all of this object's;
		// otherwise nothing is merged and false is returned.
		if (!(otherStats instanceof ContStatsLong))
			return false;
		ContStatsLong otherStatsL = (ContStatsLong)otherStats;
		boolean success = true;
		if (otherStatsL.stats.containsAll(this.stats)) {
			// An empty side takes the other's extrema and weight wholesale; combining with an
			// empty other leaves this side's extrema unchanged.
			if (this.sumFreq == 0) {
				if (otherStatsL.sumFreq != 0) {
					this.minX = otherStatsL.minX;
					this.maxX = otherStatsL.maxX;
					this.secondMaxX = otherStatsL.secondMaxX;
					this.thirdMaxX = otherStatsL.thirdMaxX;
					this.sumFreq = otherStatsL.sumFreq;
				}
			}
			else if (otherStatsL.sumFreq != 0) {
				if (stats.contains(FunctionsToStats.AggregationStat.ST2ND) || stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
					// The other's top values are fed one at a time through updateTopThree, and its
					// null slots are skipped so they do not displace real values.
					this.updateTopThree(otherStatsL.maxX);
					if (otherStatsL.secondMaxX != null)
						this.updateTopThree(otherStatsL.secondMaxX);
					if (otherStatsL.thirdMaxX != null)
						this.updateTopThree(otherStatsL.thirdMaxX);
				}
				else if (otherStatsL.maxX > this.maxX) 
					this.maxX = otherStatsL.maxX;
				if (otherStatsL.minX < this.minX) 
					this.minX = otherStatsL.minX;
				this.sumFreq += otherStatsL.sumFreq;
			}
			// Lists and child statistics are merged whether or not either side held weight.
			combinePoolValues(otherStatsL);
			combineMergeValues(otherStatsL);
			if (dblStats != null)
				success = dblStats.combine(otherStatsL.dblStats);
		}
		else {
			success = false;
		}
		return success;
	}


	//#########################################################################
	// some internal methods
	//#########################################################################
	
	Record dump(long x, double freqWeight) {
		// Produces, without changing this object, the record a single observation would dump;
		// second and third largest are null because one value fills only the maximum.
		if (freqWeight <= 0)
			return dumpEmpty();
		int ix = 0;
		final DataVal interStats[] = new DataVal[stats.size()];
		if (dblStats != null) {																	// get intermediates from child
			Record dblInters = dblStats.dump(x, freqWeight);
			int dblCount = dblInters.getNumFields();
			assert(dblCount <= interStats.length);
			for (int i = 0; i < dblCount; ++i)
				interStats[i] = dblInters.getField(i);
			ix = dblCount;
		}
		else if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ))
			interStats[ix++] = new RealVal(freqWeight);
		if (stats.contains(FunctionsToStats.AggregationStat.STMIN))
			interStats[ix++] = new IntVal(x);
		if (stats.contains(FunctionsToStats.AggregationStat.ST3RD))
			interStats[ix++] = IntVal.makeNull();
		if (stats.contains(FunctionsToStats.AggregationStat.ST2ND))
			interStats[ix++] = IntVal.makeNull();
		if (stats.contains(FunctionsToStats.AggregationStat.STMAX))
			interStats[ix++] = new IntVal(x);
		if (stats.contains(FunctionsToStats.AggregationStat.POOL))
			interStats[ix++] = makeListVal(new ArrayList<>());
		if (stats.contains(FunctionsToStats.AggregationStat.MERGE))
			interStats[ix++] = makeListVal(new ArrayList<>());
		return new Record() { public DataVal getField(int pos) { return interStats[pos]; } public int getNumFields() { return interStats.length; }};
	}

	boolean update(long x) {
		return update(x, 1.);
	}
	
	boolean update(long x, double freqWeight) {
		boolean updateOK = false;
		if (freqWeight > 0) {
			// The first positive-weight observation sets both extremes, so the initial zeros are
			// replaced before any comparison.
			if (sumFreq == 0) {
				minX = x;
				maxX = x;
			}
			else if (stats.contains(FunctionsToStats.AggregationStat.ST2ND) || stats.contains(FunctionsToStats.AggregationStat.ST3RD)) {
				// In top-three mode the maximum is handled only by updateTopThree, and a value
				// equal to the maximum shifts the others down, so ties count as separate entries.
				this.updateTopThree(x);
				if (x < minX) 
					minX = x;
			}
			else {
				// A value below the minimum cannot also exceed the maximum, so else-if is enough
				// here.
				if (x < minX) 
					minX = x;
				else if (x > maxX) 
					maxX = x;
			}
			sumFreq += freqWeight;
			updateOK = true;
			// With a child, the result is the child's, although the fields here have already been
			// updated.
			if (dblStats != null)
				updateOK = dblStats.update(x, freqWeight);
		}
		return updateOK;
	}

	/**
	 * Writes the same number and order of fields as dump, with zero weight, null extrema and empty
	 * lists, so restoring it leaves the object empty.
	 */
	Record dumpEmpty() {
		int ix = 0;
		final DataVal interStats[] = new DataVal[stats.size()];
		if (dblStats != null) {
			Record dblInters = dblStats.dumpEmpty();
			int dblCount = dblInters.getNumFields();
			assert(dblCount <= interStats.length);
			for (int i = 0; i < dblCount; ++i)
				interStats[i] = dblInters.getField(i);
			ix = dblCount;
		}
		else if (stats.contains(FunctionsToStats.AggregationStat.STSUMFREQ))
			interStats[ix++] = new RealVal(0.);
		IntVal nullVal = IntVal.makeNull();
		if (stats.contains(FunctionsToStats.AggregationStat.STMIN))
			interStats[ix++] = nullVal;
		if (stats.contains(FunctionsToStats.AggregationStat.ST3RD))
			interStats[ix++] = nullVal;
		if (stats.contains(FunctionsToStats.AggregationStat.ST2ND))
			interStats[ix++] = nullVal;
		if (stats.contains(FunctionsToStats.AggregationStat.STMAX))
			interStats[ix++] = nullVal;
		if (stats.contains(FunctionsToStats.AggregationStat.POOL))
			interStats[ix++] = makeListVal(new ArrayList<>());
		if (stats.contains(FunctionsToStats.AggregationStat.MERGE))
			interStats[ix++] = makeListVal(new ArrayList<>());
		return new Record() { public DataVal getField(int pos) { return interStats[pos]; } public int getNumFields() { return interStats.length; }};
	}

	/**
	 * Example with max 7, second 5 and third null: x = 7 gives 7, 7, 5; then x = 3 changes nothing
	 * because it is below both 7 and 5.
	 */
	private void updateTopThree(long x) {
		if (x >= maxX) {
			thirdMaxX = secondMaxX;
			secondMaxX = maxX;
			maxX = x;
		}
		else if (secondMaxX == null || x >= secondMaxX) {		// below the maximum, at or above the second
			thirdMaxX = secondMaxX;
			secondMaxX = x;
		}
		else if (thirdMaxX == null || x > thirdMaxX) {
			thirdMaxX = x;
		}
	}
	
}
