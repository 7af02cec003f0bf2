package com.qualara.ac.tsc.settings;

import com.qualara.ac.actimeseries.meta.FieldID;

import java.util.ArrayList;
import java.util.List;

/**
 * A target series with the predictor series it may use: candidates, ones it must use, and whether
 * every other series is a candidate.
 */
public class ComplexField {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final FieldID target;
	private final List<FieldID> predictors = new ArrayList<FieldID>();
	private final List<FieldID> forcedPredictors = new ArrayList<FieldID>();
	private final List<FieldID> excludedPredictors = new ArrayList<FieldID>();
	private final List<FieldID> eventPredictors = new ArrayList<FieldID>();
	private boolean predictorIsAll;

	public ComplexField(FieldID target) {
		this.target = target;
	}

	public FieldID getTarget() {
		return target;
	}

	public List<FieldID> getPredictors() {
		return predictors;
	}

	public List<FieldID> getForcedPredictors() {
		return forcedPredictors;
	}

	public List<FieldID> getExcludedPredictors() {
		return excludedPredictors;
	}

	/**
	 * The predictors that are events: known ahead, not forecast (0 in the future unless given).
	 */
	public List<FieldID> getEventPredictors() {
		return eventPredictors;
	}

	public boolean isPredictorIsAll() {
		return predictorIsAll;
	}

	public void setPredictorIsAll(boolean predictorIsAll) {
		this.predictorIsAll = predictorIsAll;
	}

	/**
	 * Whether the target has any predictor.
	 */
	public boolean hasPredictors() {
		return predictorIsAll || !predictors.isEmpty() || !forcedPredictors.isEmpty();
	}
}
