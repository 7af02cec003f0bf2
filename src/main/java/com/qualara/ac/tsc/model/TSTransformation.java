/*
 * Immutable holder of a transform function and its non-seasonal, seasonal and second seasonal
 * differencing orders, with getters only. It neither transforms values nor serializes itself.
 */
package com.qualara.ac.tsc.model;

/**
 * The transformation of a series as the settings name it: a function and the differencing orders.
 */
public class TSTransformation {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * All four fields are final, so an instance cannot change after construction.
	 */
	private final BFSharedConst.TSFunctionType functionType;
	private final int nonSeasonalDiff;
	private final int seasonalDiff;
	private final int secondSeasonalDiff;

	public TSTransformation(BFSharedConst.TSFunctionType functionType, int nonSeasonalDiff, int seasonalDiff) {
		// Without a second seasonal order, 0 is stored, so GetSecondSeasonalDiff returns 0 for
		// these objects.
		this(functionType, nonSeasonalDiff, seasonalDiff, 0);
	}

	public TSTransformation(BFSharedConst.TSFunctionType functionType, int nonSeasonalDiff, int seasonalDiff,
			int secondSeasonalDiff) {
		this.functionType = functionType;
		this.nonSeasonalDiff = nonSeasonalDiff;
		this.seasonalDiff = seasonalDiff;
		this.secondSeasonalDiff = secondSeasonalDiff;
	}

	public BFSharedConst.TSFunctionType GetFunctionType() {
		return functionType;
	}

	public int GetNonSeasonalDiff() {
		return nonSeasonalDiff;
	}

	public int GetSeasonalDiff() {
		return seasonalDiff;
	}

	public int GetSecondSeasonalDiff() {
		return secondSeasonalDiff;
	}
}
