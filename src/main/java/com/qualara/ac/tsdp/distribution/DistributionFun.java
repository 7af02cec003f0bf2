package com.qualara.ac.tsdp.distribution;

/**
 * Distributes one input value over several output points.
 */
public interface DistributionFun {

	/**
	 * @return at least len values; the first len are the distributed values
	 */
	double[] apply(double input, int len);
}
