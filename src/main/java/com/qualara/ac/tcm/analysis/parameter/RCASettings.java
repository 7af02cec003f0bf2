package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.tcm.i18n.Messages;

import java.util.List;

/**
 * The parameters for RCA
 */
public class RCASettings extends ODSettings {
	/** the outlier time point indices 
	 * in range [lag, t-1] 
	 * */
	private List<Integer> outlierTimePoints;

	/** is automatically detect outlier points */
	private boolean autoOutlierDetection;

	/** the oldest generation to determine root cause */
	private int oldestGeneration;

	@Override
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/** the methods for SA to get substituted values */
	private SubstitutedValuesMethod method = SubstitutedValuesMethod.FIRST_PREDICTED;
	
	/** list of all root causes that may cause standard time series to have a record anomaly */
	private List<Integer> stdOutlierTimePoints;
	
	/** list of all root causes that may cause non-standard time series to have an unexpected anomaly */
	private List<List<Integer>> nonStdOutlierTimePoints;
	
	/** list of the time series to analyze root causes */
	private List<String> singleTargetTimeSeries;
	
	/** whether stop when no outlier time points */
	private boolean isStopWhenNoOutlierTimePoints = true;
	
	public List<Integer> getOutlierTimePoints() {
		return outlierTimePoints;
	}

	public void setOutlierTimePoints(List<Integer> outlierTimePoints) {
		// The list is kept by reference, so later changes by the caller are seen here and by
		// validateTimePoints.
		this.outlierTimePoints = outlierTimePoints;
	}

	/**
	 * A null list and an empty list both count as having no points.
	 */
	public boolean hasOutlierTimePoints() {
		return outlierTimePoints != null && outlierTimePoints.size() > 0;
	}

	public boolean isAutoOutlierDetection() {
		return autoOutlierDetection;
	}

	public void setAutoOutlierDetection(boolean autoOutlierDetection) {
		this.autoOutlierDetection = autoOutlierDetection;
	}

	public int getOldestGeneration() {
		return oldestGeneration;
	}

	public void setOldestGeneration(int oldestGeneration) {
		this.oldestGeneration = oldestGeneration;
	}

	public SubstitutedValuesMethod getMethod() {
		return method;
	}

	public void setMethod(SubstitutedValuesMethod method) {
		this.method = method;
	}
	
	/**
	 * Get list of all root causes that may cause standard time series to have a record anomaly
	 * @return list of all root causes
	 */
	public List<Integer> getStdOutlierTimePoints() {
		return stdOutlierTimePoints;
	}

	/**
	 * Set the list of the root causes
	 * @param stdOutlierTimePoints	list of all root causes
	 */
	public void setStdOutlierTimePoints(
			List<Integer> stdOutlierTimePoints) {
		this.stdOutlierTimePoints = stdOutlierTimePoints;
	}
	
	/**
	 * Get list of all root causes that may cause non-standard time series to have an unexpected anomaly
	 * @return list of all root causes
	 */
	public List<List<Integer>> getNonStdOutlierTimePoints() {
		return nonStdOutlierTimePoints;
	}

	/**
	 * Set the list of the root causes
	 * @param nonStdOutlierTimePoints	list of all root causes
	 */
	public void setNonStdOutlierTimePoints(
			List<List<Integer>> nonStdOutlierTimePoints) {
		this.nonStdOutlierTimePoints = nonStdOutlierTimePoints;
	}

	/**
	 * Get the list of the time series to analyze root causes
	 * @return The list of the time series to analyze root causes
	 */
	public List<String> getSingleTargetTimeSeries() {
		return singleTargetTimeSeries;
	}

	/**
	 * Set the list of the time series to analyze root causes
	 * @param singleTargetTimeSeries The list of the time series to analyze root causes
	 */
	public void setSingleTargetTimeSeries(List<String> singleTargetTimeSeries) {
		this.singleTargetTimeSeries = singleTargetTimeSeries;
	}

	/**
	 * Whether stop when no outlier time points 
	 * @return	whether stop when no outlier time points 
	 */
	public boolean isStopWhenNoOutlierTimePoints() {
		return isStopWhenNoOutlierTimePoints;
	}

	/**
	 * Set whether stop when no outlier time points 
	 * @param isStopWhenNoOutlierTimePoints	whether stop when no outlier time points 
	 */
	public void setStopWhenNoOutlierTimePoints(boolean isStopWhenNoOutlierTimePoints) {
		this.isStopWhenNoOutlierTimePoints = isStopWhenNoOutlierTimePoints;
	}

	/**
	 * With automatic detection the inherited outlier detection checks run instead of
	 * validateTimePoints. Without it only the hand-given points are checked and the inherited
	 * checks are skipped.
	 */
	@Override
	public void validate() {
		if (autoOutlierDetection) {
			super.validate();
		} else {
			validateTimePoints();
		}
	}
	
	/**
	 * Checks the hand-given outlier points. The list must be non-empty, every point must lie in
	 * [lag, t-1], and the data must reach the largest point. For example, with lag 2, t 10 and
	 * points {3, 7}, both points pass the range check and at least 8 time points are needed.
	 */
	public void validateTimePoints() {
		if (outlierTimePoints == null || outlierTimePoints.isEmpty()) {
			throw new ACException(Messages.MISSING_OUTLIER_TIME_POINTS);
		}
		
		// Starting at 0 is enough because any point that passes the range check is at least lag.
		int max = 0;
		for (Integer i : outlierTimePoints) {
			// The bounds match the field's documented range [lag, t-1]. A null element fails here
			// with a NullPointerException on unboxing rather than an ACException.
			if (i < lag || i >= t) {
				throw new ACException(Messages.INVALID_TIME_POINTS);
			}
			if (i > max) {
				max = i;
			}
		}
		
		// check data
		if (numOfTimePoints < max + 1) {
			// Indices are 0-based, so reaching index max takes max + 1 time points.
			throw new ACException(Messages.NO_ENOUGH_TIME_POINTS);
		}		
	}	
}
