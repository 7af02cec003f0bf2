/*
 * Lists the kinds of best-fitting time-series model, each with a string form equal to its constant
 * name, so fromString(t.toString()) returns t for every constant.
 */
package com.qualara.ac.acpmml.model.timeseries;

/**
 * The Enum BestFitType.
 */
public enum BestFitType {
	/** Unknown model */
	Unknown,
	/** ARIMA model */
	ARIMA,
	/** Exponential smoothing model */ 
	ExponentialSmoothing,
	/** Seasonal and trend decomposition model */
	SeasonalTrendDecomposition,
	/** Spectral analysis model */
	SpectralAnalysis;	
	
	@Override
	public String toString() {
		// Unknown is the default, and it is the only constant without its own case.
		String str = "Unknown";
		switch (this)
        {
            case ARIMA:
                str = "ARIMA";
                break;
            case ExponentialSmoothing:
                str = "ExponentialSmoothing";
                break;
            case SeasonalTrendDecomposition:
                str = "SeasonalTrendDecomposition";
                break;
            case SpectralAnalysis:
            	str = "SpectralAnalysis";
    	
        }
        return str;
	}
	
	/**
	 * Matching is exact and case-sensitive, and any other string gives Unknown. A null value
	 * throws a NullPointerException at the first equals call.
	 */
	public static BestFitType fromString(String value) {
        BestFitType type = Unknown;
        if (value.equals("ARIMA")) {
        	type = ARIMA;
        } else if (value.equals("ExponentialSmoothing")) {
        	type = ExponentialSmoothing;
        } else if (value.equals("SeasonalTrendDecomposition")) {
        	type = SeasonalTrendDecomposition;
        } else if (value.equals("SpectralAnalysis")) {
        	type = SpectralAnalysis;
        }
        return type;
    }
	
}
