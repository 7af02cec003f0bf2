package com.qualara.ac.stp.base;

import com.qualara.math.MissingValue;

/**
 * A z test on the spatial covariance of an STP model: decay of the covariance over space (with
 * the decay estimate and its standard error) or homogeneity of the variances (with its degrees
 * of freedom).
 */
public class ZTestStats {

	private final String name;
	private final int testId;
	private final double z;
	private final double sig;
	private double decayStatistic = MissingValue.getMissing();
	private double stdError = MissingValue.getMissing();
	private double df4Test2 = MissingValue.getMissing();

	public ZTestStats(String name, int testId, double z, double sig) {
		this.name = name;
		this.testId = testId;
		this.z = z;
		this.sig = sig;
	}

	public String getName() {
		return name;
	}

	public int getTestId() {
		return testId;
	}

	public double getZ() {
		return z;
	}

	public double getSig() {
		return sig;
	}

	public double getDecayStatistic() {
		return decayStatistic;
	}

	public double getStdError() {
		return stdError;
	}

	public double getDf4Test2() {
		return df4Test2;
	}

	public void setDecayStatistic(double decayStatistic) {
		this.decayStatistic = decayStatistic;
	}

	public void setStdError(double stdError) {
		this.stdError = stdError;
	}

	public void setDf4Test2(double df4Test2) {
		this.df4Test2 = df4Test2;
	}

	@Override
	public String toString() {
		return name + "(" + testId + "): z=" + z + " sig=" + sig + " decay=" + decayStatistic + " se=" + stdError
				+ " df=" + df4Test2;
	}
}
