package com.qualara.ac.tsc.settings;

/**
 * The kinds of model a job builds: exponential smoothing, ARIMA, ARIMA found by an exhaustive
 * search over orders, or the best of several (expert).
 */
public enum TSModelType {
	ES, Arima, ExhaustiveArima, Expert
}
