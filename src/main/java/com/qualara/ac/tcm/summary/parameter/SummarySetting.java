/*
 * Mutable holder for the model-selector settings. ParametersParser.parse fills it, and it is then
 * passed to ModelSelectorMapper.
 */
package com.qualara.ac.tcm.summary.parameter;

public class SummarySetting {
    public String copyright() { return "Copyright Example Vendor 2011"; }

	private String fitStatType = null;

	private String topType = null;

	/**
	 * Stays 0 until parse stores a value that has passed the positive-range check.
	 */
	private double topValue = 0;

	/**
	 * Kept as 200 when parse finds no minSelectModels parameter.
	 */
	private int minMapSelectModels = 200;

	/**
	 * Kept as 200 when parse finds no startMRJobThreshold parameter.
	 */
	private int threshold4MR = 200;

	public String getFitStatType() {
		return fitStatType;
	}

	public void setFitStatType(String fitStatType) {
		this.fitStatType = fitStatType;
	}

	public String getTopType() {
		return topType;
	}

	public void setTopType(String topType) {
		this.topType = topType;
	}

	public double getTopValue() {
		return topValue;
	}

	public void setTopValue(double topValue) {
		this.topValue = topValue;
	}

	public int getMinMapSelectModels() {
		return minMapSelectModels;
	}

	public void setMinMapSelectModels(int minMapSelectModels) {
		this.minMapSelectModels = minMapSelectModels;
	}

	public int getThreshold4MR() {
		return threshold4MR;
	}

	public void setThreshold4MR(int threshold4mr) {
		threshold4MR = threshold4mr;
	}
}
