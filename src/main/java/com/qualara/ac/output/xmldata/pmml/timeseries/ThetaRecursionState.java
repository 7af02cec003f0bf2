/*
 * Holds four final-state objects (noise, predicted noise, theta and nu) as a plain bean with
 * paired getters and setters. Nothing is computed or checked here, so each getter returns null
 * until its setter has been called.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

public class ThetaRecursionState
{
	private FinalNoise finalNoise;
	private FinalPredictedNoise finalPredictedNoise;
	private FinalTheta finalTheta;
	private FinalNu finalNu;
	
	public FinalNoise getFinalNoise() {
		return finalNoise;
	}
	public void setFinalNoise(FinalNoise finalNoise) {
		this.finalNoise = finalNoise;
	}
	
	public FinalPredictedNoise getFinalPredictedNoise() {
		return finalPredictedNoise;
	}
	public void setFinalPredictedNoise(FinalPredictedNoise finalPredictedNoise) {
		this.finalPredictedNoise = finalPredictedNoise;
	}
	public FinalTheta getFinalTheta() {
		return finalTheta;
	}
	public void setFinalTheta(FinalTheta finalTheta) {
		this.finalTheta = finalTheta;
	}
	public FinalNu getFinalNu() {
		return finalNu;
	}
	public void setFinalNu(FinalNu finalNu) {
		this.finalNu = finalNu;
	}
	
}
