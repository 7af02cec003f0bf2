package com.qualara.ac.tsdp.aggregation;

/**
 * The span of input points (start, len) that make up one output point of an aggregation.
 */
public class AggregationParams {

	protected int start;

	protected int len;

	public AggregationParams(int start, int len) {
		this.start = start;
		this.len = len;
	}

	public int getStart() {
		return start;
	}

	public int getLen() {
		return len;
	}
}
