package com.qualara.ac.tsc.model;

/**
 * Constants shared by the time-series model builders, forecast states and scorers.
 */
public class BFSharedConst {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * The kind of forecast state a model leaves for scoring.
	 */
	public enum ForecastStateType {
		ES, ARMACLS, ARMA, ARMAML, ARMAMLSP, MC
	}

	/**
	 * The function applied to a series before modelling; the string form is the PMML one.
	 */
	public enum TSFunctionType {
		kNone("none"), kLog("logarithmic"), kSqrt("squareroot");

		private final String value;

		TSFunctionType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		/**
		 * Reads the PMML form; anything else is no transformation.
		 */
		public static TSFunctionType fromString(String value) {
			for (TSFunctionType type : values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return kNone;
		}

		public static String[] valueBounds() {
			return new String[] { kNone.value, kLog.value, kSqrt.value };
		}
	}

	/**
	 * Outlier kinds; the string form is the parameter value.
	 */
	public enum OutlierType {
		kOUndefined("undefined"), kOAdditive("additive"), kOLevelShift("levelShift"), kOInnovational(
				"innovational"), kOTransient("transient"), kOSeasonalAdditive("seasonalAdditive"), kOLocalTrend(
				"localTrend"), kOVariance("varianceChange");

		private final String value;

		OutlierType(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return value;
		}

		public static OutlierType fromString(String value) {
			for (OutlierType type : values()) {
				if (type.value.equals(value)) {
					return type;
				}
			}
			return kOUndefined;
		}

		/**
		 * The outlier types a parameter may name.
		 */
		public static String[] valueBounds() {
			return new String[] { kOAdditive.value, kOLevelShift.value, kOInnovational.value, kOTransient.value,
					kOSeasonalAdditive.value, kOLocalTrend.value };
		}
	}

	/**
	 * How the ARMA parameters are estimated: conditional least squares, conditional or exact
	 * maximum likelihood.
	 */
	public enum AMEstimationMethod {
		kCLS, kCML, kML
	}

	/**
	 * Range the exponential-smoothing weights are kept in.
	 */
	public enum ESParmConstraint {
		kZeroOne, kZeroOneStable;

		public static ESParmConstraint fromString(String value) {
			return kZeroOne.toString().equals(value) ? kZeroOne : kZeroOneStable;
		}
	}

	/**
	 * Exponential smoothing model types: trend none, additive (Holt), damped, multiplicative or
	 * Brown's, each without or with additive or multiplicative seasonality.
	 */
	public enum ESModelType {
		kESSimple, kESHolt, kESBrown, kESDamped, kESMTrend, kESSeasonal, kESMSeason, kESAWinters, kESMWinters,
		kESDampedASeason, kESDampedMSeason, kESMTrendASeason, kESMTrendMSeason
	}

	/**
	 * Goodness-of-fit statistics kept on a model's estimation info.
	 */
	public enum GOFStatType {
		kGOFMSE, kGOFRMSE, kGOFMAPE, kGOFMAE, kGOFMAXAPE, kGOFMAXAE, kGOFRSQ, kGOFNRMBIC, kGOFRMSPE, kGOFAIC,
		kGOFBIC, kGOFSRSQ, kGOFLOGLK, kGOFLBDF
	}
}
