/*
 * Gathers the maximum-likelihood state of a time-series model: method name, period deficit, z
 * state, theta recursion state, per-predictor states and Kalman state. Unlike ARIMA's numeric
 * fields, periodDeficit is set directly as a Double. The predictor state list starts null, not
 * empty, so callers must null-check it before iterating.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

import java.util.List;

public class MaximumLikelihoodStat {
	private String method;
	private Double periodDeficit;
	private ZState zState;
	private ThetaRecursionState thetaRecursionState;
	private List<PredictorState> predictorStateList; 
	private KalmanState kalmanState;

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public Double getPeriodDeficit() {
		return periodDeficit;
	}

	public void setPeriodDeficit(Double periodDeficit) {
		this.periodDeficit = periodDeficit;
	}

	/**
	 * The accessors use a lowercase z: getzState and setzState.
	 */
	public ZState getzState() {
		return zState;
	}

	public void setzState(ZState zState) {
		this.zState = zState;
	}

	public ThetaRecursionState getThetaRecursionState() {
		return thetaRecursionState;
	}

	public void setThetaRecursionState(ThetaRecursionState thetaRecursionState) {
		this.thetaRecursionState = thetaRecursionState;
	}

	public List<PredictorState> getPredictorStateList() {
		return predictorStateList;
	}

	public void setPredictorStateList(List<PredictorState> predictorStateList) {
		this.predictorStateList = predictorStateList;
	}

	public KalmanState getKalmanState() {
		return kalmanState;
	}

	public void setKalmanState(KalmanState kalmanState) {
		this.kalmanState = kalmanState;
	}
}
