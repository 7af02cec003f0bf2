package com.qualara.ac.tsdp.aggregation;

/**
 * Aggregates a span of input values into one value.
 */
public interface AggregationFun {

	/**
	 * @return the aggregate of input[start] to input[start + len - 1]
	 */
	double apply(double[] input, int start, int len);
}
