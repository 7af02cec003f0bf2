package com.qualara.ac.aggregate.common;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.StringVal;
import com.qualara.utilities.functional.Tuple2;

import java.util.EnumSet;

/**
 * Min and max of string values ordered by String.compareTo, plus count, pool and merge. Numeric
 * statistics are not supported and return null.
 */
public class ContStatsString extends ContStatsBase {
	
	private EnumSet<FunctionsToStats.AggregationStat> stats = null;
	private String min = null;		// will be null if there are no data
	private String max = null;
	private double sumFreq = 0;		// SPSS sums, mean, SS etc. aggregation result variables are Double
	
	
	public ContStatsString(EnumSet<AggregationFunction> functionSet, Long maxListSize) {		// maxListSize can be null
		super(maxListSize);
		// Only the pool and merge checks use the statistic set; dump and restore always use the
		// fixed five-field layout.
		stats = FunctionsToStats.getStatSet(functionSet);
	}
	
	private ContStatsString(Long maxListSize) {											// private empty constructor for cloneEmpty
		super(maxListSize);
	}
	
	@Override
	public ContStats cloneEmpty() {
		ContStatsString css = new ContStatsString(getMaxListSize());
		css.stats = this.stats;
		return css;
	}

	
	// Accessors

	@Override
	public boolean isEmpty() {
		return sumFreq == 0;
	}

	@Override
	public void empty() {
		min = null;
		max = null;
		sumFreq = 0;
		emptyListValues();
	}

	@Override
	public boolean update(DataVal x, double freqWeight) {
		boolean updateOK = false;
		if (freqWeight > 0) {
			// A null value with positive weight still returns true but is not counted.
			if (!x.isNull()) {	// null values do not contribute to the nonMissing count
				sumFreq += freqWeight;
				// Any non-null value is compared by its text, so "10" sorts before "9".
				String strVal = x.getUnderlyingValue().toString();
				if (max == null || strVal.compareTo(max) > 0) max = strVal;
				if (min == null || strVal.compareTo(min) < 0) min = strVal;
	        	if(stats.contains(FunctionsToStats.AggregationStat.POOL))
	        		updatePoolValues(x, freqWeight);
	        	if(stats.contains(FunctionsToStats.AggregationStat.MERGE))
	        		updateMergeValues(x, freqWeight);
			}
			updateOK = true;
		}
		return updateOK;
	}
	
	@Override
	public boolean combine(ContStats otherStats) {
		// The other object must be a ContStatsString, or the cast throws.
		ContStatsString other = (ContStatsString)otherStats;
		
		// avoids NPE for null other.min or other.max as well as for null this.min or this.max
		if (min == null || other.min != null && min.compareTo(other.min) > 0) min = other.min;
		if (max == null || other.max != null && max.compareTo(other.max) < 0) max = other.max;
		sumFreq += other.sumFreq;
		combinePoolValues(other);
		combineMergeValues(other);
		
		return true;
	}

	
	

	@Override
	public Tuple2<String, String> getExtrema() {
		return new Tuple2<String,String>(min, max);
	}

	@Override
	public Double getMean() {
		return null;
	}

	@Override
	public Number getSum() {
		return null;
	}

	@Override
	public Double getSumOfSquares() {
		return null;
	}

	@Override
	public Double getStdDev() {
		return null;
	}

	@Override
	public Double getVariance() {
		return null;
	}

	@Override
	public Double getSumFreqWeights() {
		return sumFreq;
	}

	@Override
	public Number[] getTopThree() {
		// Returns null rather than an array of nulls.
		return null;
	}
	
	@Override
	public DataVal getFunctionValue(AggregationFunction function) {
		DataVal o;
		switch (function) {
		case COUNTNONNULL:
			o = new RealVal(getSumFreqWeights());		// Double means the 'Real' SPSS Aggregation variable
			break;
		case MAX:
			o = getExtrema()._2() == null ? StringVal.makeNull() : new StringVal(getExtrema()._2());
			break;	
		case MIN:
			o = getExtrema()._1() == null ? StringVal.makeNull() : new StringVal(getExtrema()._1());
			break;	
		case POOL:
			o = this.makePoolListVal();
			break;
		case MERGE:
			o = this.makeMergeListVal();
			break;
		case MEAN:
		case SECONDLARGEST:
		case THIRDLARGEST:
		case SUM:
		case SUMOFSQUARES:
		case STDDEV:
		case VARIANCE:
		default:
			// These functions are not defined for strings; with assertions off, null is returned.
			assert(false);
			o = null;
			break;
		}	
		return o;
	}
	
	
	// Saving and restoring
	
	
	@Override
	public Record dump() {
		// Fixed layout: weight total, min, max, pool, merge. restore reads the same five fields in
		// this order.
		final DataVal interStats[] = new DataVal[5];
		interStats[0] = new RealVal(sumFreq);
		
		interStats[1] = min == null ? StringVal.makeNull() : new StringVal(min);
		interStats[2] = max == null ? StringVal.makeNull() : new StringVal(max);
		
		interStats[3] = this.makePoolListVal();
		interStats[4] = this.makeMergeListVal();
		
		return new Record() { public DataVal getField(int pos) { return interStats[pos]; } public int getNumFields() { return interStats.length; }};
	}
	
	public Record dump(DataVal x, double freqWeight) {
		final DataVal interStats[] = new DataVal[5];
		interStats[0] = new RealVal(freqWeight);
		// The single value serves as both min and max. restore casts these fields to StringVal, so
		// x must be a StringVal. The weight is not checked here.
		interStats[1] = x;
		interStats[2] = x;
		interStats[3] = ListVal.makeNull();
		interStats[4] = ListVal.makeNull();
		return new Record() { public DataVal getField(int pos) { return interStats[pos]; } public int getNumFields() { return interStats.length; }};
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
		// No bounds check: exactly five fields from startIx must exist, and 5 is always returned.
		int consumed = 0;
		this.empty();
		
		sumFreq = ((RealVal)interStats.getField(startIx + consumed++)).getVal();

		min = ((StringVal)interStats.getField(startIx + consumed++)).getVal();	// will be null when sumFreq == 0
		max = ((StringVal)interStats.getField(startIx + consumed++)).getVal();

		// Pool and Merge values
		
		this.restorePoolValues((ListVal)interStats.getField(startIx + consumed++));
		this.restoreMergeValues((ListVal)interStats.getField(startIx + consumed++));
		
		return consumed;
	}
	
}
