/*
 * Groups the final omega and final state vector of a Kalman state; it only stores the references,
 * and both are null until set.
 */
package com.qualara.ac.output.xmldata.pmml.timeseries;

public class KalmanState {
	private FinalOmega finalOmega;
	private FinalStateVector finalStateVector;
	public FinalOmega getFinalOmega() {
		return finalOmega;
	}
	public void setFinalOmega(FinalOmega finalOmega) {
		this.finalOmega = finalOmega;
	}
	public FinalStateVector getFinalStateVector() {
		return finalStateVector;
	}
	public void setFinalStateVector(FinalStateVector finalStateVector) {
		this.finalStateVector = finalStateVector;
	}
	
}
