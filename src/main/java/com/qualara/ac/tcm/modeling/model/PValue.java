/*
 * Holds the outcome of one statistical test. The test is given either with two degrees of freedom,
 * or with one degree of freedom plus a standard error and confidence bounds. Fields not set by the
 * chosen constructor keep the missing value, or -1 for degrees of freedom. Nothing changes after
 * construction.
 */
package com.qualara.ac.tcm.modeling.model;

import com.qualara.math.MissingValue;

/**
 * P-value, testStats, df1, df2, stdError, confIntevalLower, confIntevalUpper.
 *
 */
public class PValue
{
	public String copyright()
	{
		return "Copyright Example Vendor 2011";
	}
	
	private double pValue = MissingValue.getMissing();
	private double testStats = MissingValue.getMissing();
	/**
	 * -1 marks a degree of freedom that was not supplied.
	 */
	private int df1 = -1;
	private int df2 = -1;
	private double confIntevalLower = MissingValue.getMissing();
	private double confIntevalUpper = MissingValue.getMissing();
	private double stdError = MissingValue.getMissing();

	public PValue(double pValue, double testStats, int df1, int df2)
	{
		this.pValue = pValue;
		this.testStats = testStats;
		this.df1 = df1;
		this.df2 = df2;
		
	}
	
	/**
	 * Delegates with df2 set to -1, so results built this way always report df2 as -1.
	 */
	public PValue(double pValue, double testStats, int df1, double stdError, double confIntevalLower, double confIntevalUpper)
	{
		this(pValue, testStats, df1, -1);
		this.stdError = stdError;
		this.confIntevalLower = confIntevalLower;
		this.confIntevalUpper = confIntevalUpper;
	}
	
	public double getpValue()
	{
		return pValue;
	}

	public double getTestStats()
	{
		return testStats;
	}

	public int getDf1()
	{
		return df1;
	}

	public int getDf2()
	{
		return df2;
	}

	public double getStdError()
	{
		return stdError;
	}

	public double getConfIntevalLower()
	{
		return confIntevalLower;
	}

	public double getConfIntevalUpper()
	{
		return confIntevalUpper;
	}

	@Override
	public String toString()
	{
		return "[pValue=" + pValue + ", testStats=" + testStats
				+ ", df1=" + df1 + ", df2=" + df2 + ", stdError=" + stdError
				+ ", confIntevalLower" + confIntevalLower + ", confIntevalUpper"
				+ confIntevalUpper + "]";
	}

}
