package com.qualara.ac.tsc.forecast;

/**
 * Does something with each kind of forecast state (writing it out, say).
 */
public interface ForecastStateVisitor {
	void Visit(ESForecastState state);

	void Visit(ARMAForecastState state);
}
