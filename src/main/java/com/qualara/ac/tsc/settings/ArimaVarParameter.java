package com.qualara.ac.tsc.settings;

/**
 * The orders of the ARIMA part of one series: non-seasonal (p, d, q) and seasonal (P, D, Q), the
 * transformation, and for a predictor its delay.
 */
public class ArimaVarParameter {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	public int[] noSeasonal = new int[3];
	public int[] seasonal = new int[3];
	public String transformationType = "none";
	public int delay;

	public ArimaVarParameter() {
	}

	public ArimaVarParameter(int[] noSeasonal, int[] seasonal, String transformationType, int delay) {
		this.noSeasonal = noSeasonal;
		this.seasonal = seasonal;
		this.transformationType = transformationType;
		this.delay = delay;
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(java.util.Arrays.hashCode(noSeasonal), java.util.Arrays.hashCode(seasonal),
				transformationType, delay);
	}

	/**
	 * Equal orders, transformation and delay.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ArimaVarParameter)) {
			return false;
		}
		ArimaVarParameter other = (ArimaVarParameter) obj;
		return java.util.Arrays.equals(noSeasonal, other.noSeasonal) && java.util.Arrays.equals(seasonal, other.seasonal)
				&& java.util.Objects.equals(transformationType, other.transformationType) && delay == other.delay;
	}
}
