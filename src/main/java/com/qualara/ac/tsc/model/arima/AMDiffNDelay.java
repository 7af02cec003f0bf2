package com.qualara.ac.tsc.model.arima;

/**
 * The differencing (non-seasonal, seasonal of a season length) and the delay applied to a series.
 */
public class AMDiffNDelay {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final int nonSeasonalDiff;
	private final int seasonalDiff;
	private final int seasonLength;
	private final int delay;

	public AMDiffNDelay(int nonSeasonalDiff, int seasonalDiff, int seasonLength, int delay) {
		this.nonSeasonalDiff = nonSeasonalDiff;
		this.seasonalDiff = seasonLength > 1 ? seasonalDiff : 0;
		this.seasonLength = seasonLength;
		this.delay = delay;
	}

	/**
	 * (1 - B)^d (1 - B^s)^D, or null without differencing.
	 */
	public AMPolyLag GetDiffPoly() {
		if (DiffDegree() == 0) {
			return null;
		}
		return AMPolyLag.Difference(1, nonSeasonalDiff).Multiply(AMPolyLag.Difference(seasonLength, seasonalDiff));
	}

	/**
	 * The number of points differencing takes.
	 */
	public int DiffDegree() {
		return nonSeasonalDiff + seasonalDiff * seasonLength;
	}

	public int Delay() {
		return delay;
	}

	/**
	 * The differenced series (missing where a point it needs is missing or before the start).
	 */
	public double[] Apply(double[] series) {
		AMPolyLag poly = GetDiffPoly();
		if (poly == null) {
			return series.clone();
		}
		double[] c = poly.GetCoeffs();
		double[] result = new double[series.length];
		for (int t = 0; t < series.length; t++) {
			double value = 0.0;
			for (int i = 0; i < c.length && !Double.isNaN(value); i++) {
				value = c[i] == 0.0 ? value : t - i < 0 ? Double.NaN : value + c[i] * series[t - i];
			}
			result[t] = value;
		}
		return result;
	}
}
