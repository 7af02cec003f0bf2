package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.DSymMat;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.spec.AMModelSpec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * ARIMA state for exact maximum likelihood: the state vector of the noise at the end of the span
 * (first element the noise itself, moved on by the AR coefficients in the first column of the
 * transition and ones above its diagonal) and its covariance.
 */
public class ARMAMLForecastState extends ARMAForecastState {
	private DSymMat finalOmega = new DSymMat();
	private double[] finalStateV = new double[0];

	public ARMAMLForecastState() {
	}

	public ARMAMLForecastState(TSSpan stateSpan, AMModelSpec modelSpec, double[] parmVector, double[] parmSEVector,
			double[] finalActualZ, double[] finalPredZ, DSymMat finalOmega, double[] finalStateV) {
		super(stateSpan, modelSpec, parmVector, parmSEVector, finalActualZ, finalPredZ);
		this.finalOmega = finalOmega;
		this.finalStateV = finalStateV;
	}

	@Override
	protected double[] lastNoise() {
		return new double[0];
	}

	@Override
	protected double[] lastInnovations() {
		return new double[0];
	}

	/**
	 * The first element of the state moved on k times.
	 */
	@Override
	protected double[] futureNoise(int horizon) {
		double[] ar = new com.qualara.ac.tsc.model.arima.AMModel(modelSpec, parmVector).ARPoly(parmVector)
				.GetCoeffs();
		double[] x = finalStateV.clone();
		double[] result = new double[horizon];
		for (int k = 0; k < horizon; k++) {
			double[] next = new double[x.length];
			for (int i = 0; i < x.length; i++) {
				double phi = i + 1 < ar.length ? -ar[i + 1] : 0.0;
				next[i] = phi * x[0] + (i + 1 < x.length ? x[i + 1] : 0.0);
			}
			x = next;
			result[k] = x.length > 0 ? x[0] : 0.0;
		}
		return result;
	}

	public DSymMat GetFinalOmega() {
		return finalOmega;
	}

	@Override
	public BFSharedConst.ForecastStateType getType() {
		return BFSharedConst.ForecastStateType.ARMAML;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		finalOmega = ACSerializationUtils.readObject(DSymMat.class, dataInput);
		finalStateV = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeObject(DSymMat.class, finalOmega, dataOutput);
		ACSerializationUtils.writeDoubleArray(finalStateV, dataOutput);
	}
}
