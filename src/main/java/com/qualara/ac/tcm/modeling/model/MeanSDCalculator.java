package com.qualara.ac.tcm.modeling.model;

/**
 * Incremental calculator of the mean and the standard deviation of a series
 * of data.
 * 
 */
public class MeanSDCalculator
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}

	/** Mean of this series */
	private double mean = 0;
	/** Standard deviation of this series */
	private double sd = 0;

	private double wx = 0;
	private double mx2 = 0;
	private double wxp = 0;

	int n = 0;

	public MeanSDCalculator()
	{
	}

	public void update(double data)
	{
		this.wxp = this.wx;
		this.wx = this.wx + 1;

		// Running update: v*v*wx*wxp equals (x - oldMean)^2 * (n-1)/n, so mx2 accumulates the sum
		// of squared deviations.
		double v = (data - this.mean) / this.wx;

		this.mean = this.mean + v;
		this.mx2 = this.mx2 + (v * v * this.wx * this.wxp);

		this.n++;
	}

	public void update(double[] data, int start)
	{
		for (int i = start; i < data.length; i++)
		{
			this.update(data[i]);
		}
	}

	public double getMean()
	{
		return this.mean;
	}

	public double getSD()
	{
		// This is the sample SD with divisor n-1. With a single value it is NaN.
		sd = Math.sqrt(mx2 / (n - 1));
		return sd;
	}

}
