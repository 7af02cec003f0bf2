package com.qualara.ac.tsc.score.settings;

/**
 * Score settings shared by all time-series scoring: the confidence level of intervals, which
 * input values are output, and the parallel mode.
 */
public class ScoreCommonSettings {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private double confidenceLevel = 0.95;
	private boolean outUsedData = false;
	private boolean outputInputData = false;
	private boolean outputMiningMOdelsResult = false;
	private String parallelMode = "AUTO_SELECT";

	public double getConfidenceLevel() {
		return confidenceLevel;
	}

	public void setConfidenceLevel(double confidenceLevel) {
		this.confidenceLevel = confidenceLevel;
	}

	/**
	 * Whether the values of the scored series are output beside the scores.
	 */
	public boolean isOutUsedData() {
		return outUsedData;
	}

	public void setOutUsedData(boolean outUsedData) {
		this.outUsedData = outUsedData;
	}

	/**
	 * Whether every input series is output.
	 */
	public boolean isOutputInputData() {
		return outputInputData;
	}

	public void setOutputInputData(Boolean outputInputData) {
		this.outputInputData = outputInputData != null && outputInputData;
	}

	/**
	 * Whether each of several models of a series gets its own outputs.
	 */
	public boolean isOutputMiningMOdelsResult() {
		return outputMiningMOdelsResult;
	}

	public void setOutputMiningMOdelsResult(Boolean outputMiningMOdelsResult) {
		this.outputMiningMOdelsResult = outputMiningMOdelsResult != null && outputMiningMOdelsResult;
	}

	public String getParallelMode() {
		return parallelMode;
	}

	public void setParallelMode(String parallelMode) {
		this.parallelMode = parallelMode;
	}
}
