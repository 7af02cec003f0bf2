/*
 * Derives, from a set of requested aggregation functions, which running statistics must be
 * collected. Each need set lists the functions that depend on one statistic, and getStatSet adds
 * that statistic when the request shares any member with it. The other sets split functions into
 * those computed in double arithmetic and those yielding a single value rather than a list.
 */
package com.qualara.ac.aggregate.common;

import java.util.EnumSet;

class FunctionsToStats {

	public enum AggregationStat {
		STSUMFREQ, STSSQ, STSUM, STMIN, ST3RD, ST2ND, STMAX, POOL, MERGE
	};

	// Mappings of the necessary AggregationStats set required to satisfy the AggregationFunctions
	private static final EnumSet<AggregationFunction> needSumFreq = EnumSet.of(AggregationFunction.COUNTNONNULL,
			AggregationFunction.MEAN, AggregationFunction.SUM, AggregationFunction.SUMOFSQUARES,
			AggregationFunction.STDDEV, AggregationFunction.VARIANCE);
	private static final EnumSet<AggregationFunction> needSum = EnumSet.of(AggregationFunction.MEAN,
			AggregationFunction.SUM, AggregationFunction.SUMOFSQUARES, AggregationFunction.STDDEV,
			AggregationFunction.VARIANCE);
	private static final EnumSet<AggregationFunction> needSSQ = EnumSet.of(AggregationFunction.SUMOFSQUARES,
			AggregationFunction.STDDEV, AggregationFunction.VARIANCE);
	private static final EnumSet<AggregationFunction> needMin = EnumSet.of(AggregationFunction.MIN);
	private static final EnumSet<AggregationFunction> needMax = EnumSet.of(AggregationFunction.MAX,
			AggregationFunction.SECONDLARGEST, AggregationFunction.THIRDLARGEST);
	private static final EnumSet<AggregationFunction> need2nd = EnumSet.of(AggregationFunction.SECONDLARGEST,
			AggregationFunction.THIRDLARGEST);
	private static final EnumSet<AggregationFunction> need3rd = EnumSet.of(AggregationFunction.THIRDLARGEST);
	private static final EnumSet<AggregationFunction> needPool = EnumSet.of(AggregationFunction.POOL);
	private static final EnumSet<AggregationFunction> needMerge = EnumSet.of(AggregationFunction.MERGE);

	/**
	 * Functions whose result is computed as a double; MIN, MAX and COUNTNONNULL stay out, so they
	 * can keep the field's own type.
	 */
	private static final EnumSet<AggregationFunction> dblFunctions = EnumSet.of(AggregationFunction.SUM,
			AggregationFunction.MEAN, AggregationFunction.SUMOFSQUARES, AggregationFunction.STDDEV,
			AggregationFunction.VARIANCE);

	/**
	 * Every function except POOL, MERGE and PERCENTILE. The string variant further drops SUM,
	 * MEAN, SUMOFSQUARES, STDDEV and VARIANCE, which need numbers.
	 */
	public static final EnumSet<AggregationFunction> nonListFunctions = EnumSet.of(AggregationFunction.COUNTNONNULL,
			AggregationFunction.MAX, AggregationFunction.MIN, AggregationFunction.SECONDLARGEST,
			AggregationFunction.THIRDLARGEST, AggregationFunction.SUM, AggregationFunction.MEAN,
			AggregationFunction.SUMOFSQUARES, AggregationFunction.STDDEV, AggregationFunction.VARIANCE,
			AggregationFunction.MODE);
	public static final EnumSet<AggregationFunction> nonListStringFunctions = EnumSet.of(AggregationFunction.COUNTNONNULL,
			AggregationFunction.MAX, AggregationFunction.MIN, AggregationFunction.SECONDLARGEST,
			AggregationFunction.THIRDLARGEST, AggregationFunction.MODE);

	/**
	 * Stats build on each other: {STDDEV} yields STSUMFREQ, STSUM and STSSQ, and {THIRDLARGEST}
	 * yields STMAX, ST2ND and ST3RD. MODE and PERCENTILE add no stat, and an empty request gives
	 * an empty set.
	 */
	public static EnumSet<AggregationStat> getStatSet(EnumSet<AggregationFunction> functionSet) {
		EnumSet<AggregationStat> statSet = EnumSet.noneOf(AggregationStat.class);
		if (intersect(needSumFreq, functionSet))
			statSet.add(AggregationStat.STSUMFREQ);
		if (intersect(needSum, functionSet))
			statSet.add(AggregationStat.STSUM);
		if (intersect(needSSQ, functionSet))
			statSet.add(AggregationStat.STSSQ);
		if (intersect(needMin, functionSet))
			statSet.add(AggregationStat.STMIN);
		if (intersect(needMax, functionSet))
			statSet.add(AggregationStat.STMAX);
		if (intersect(need2nd, functionSet))
			statSet.add(AggregationStat.ST2ND);
		if (intersect(need3rd, functionSet))
			statSet.add(AggregationStat.ST3RD);
		if (intersect(needPool, functionSet))
			statSet.add(AggregationStat.POOL);
		if (intersect(needMerge, functionSet))
			statSet.add(AggregationStat.MERGE);
		return statSet;

	}

	/**
	 * Copies first so the caller's set is not changed by retainAll; {SUM, MAX, MODE} gives {SUM}.
	 */
	public static EnumSet<AggregationFunction> getDoubleSubset(EnumSet<AggregationFunction> functionSet) {
		EnumSet<AggregationFunction> dblSubset = EnumSet.copyOf(functionSet);
		dblSubset.retainAll(dblFunctions);
		return dblSubset;
	}

	/**
	 * Works on a copy of set1, so neither argument is modified.
	 */
	private static boolean intersect(EnumSet<AggregationFunction> set1, EnumSet<AggregationFunction> set2) {
		EnumSet<AggregationFunction> tmp = EnumSet.copyOf(set1);
		tmp.retainAll(set2);
		return !tmp.isEmpty();
	}
}
