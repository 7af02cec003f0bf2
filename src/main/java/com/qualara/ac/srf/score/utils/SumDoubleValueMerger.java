/*
 * The same null-tolerant merge as for counts, but for Doubles: both present are added, one present
 * passes through, and neither gives null.
 */
package com.qualara.ac.srf.score.utils;

public class SumDoubleValueMerger implements ValueMerger<Double> {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	@Override
	public Double MergedValue(Double t1, Double t2) {
		if (null != t1 && null != t2) {
			return t1 + t2;
		} else if (null != t1) {
			return t1;
		} else {
			return t2;
		}
	}
}
