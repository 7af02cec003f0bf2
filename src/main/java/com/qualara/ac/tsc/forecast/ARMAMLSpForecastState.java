/*
 * Keeps what an ARIMA model estimated by the innovations algorithm needs to forecast. On top of
 * the base state it holds the last noise values, their one-step predictions, the last rows of
 * coefficients, the relative innovation variances and an iteration count. lastNoise hands back the
 * stored noise, and lastInnovations derives standardized innovations from noise, predictions and
 * variances. readObject must read these fields in exactly the order writeObject writes them, after
 * the base class's own fields.
 */
package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.spec.AMModelSpec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * ARIMA state for maximum likelihood by the innovations algorithm: the last noise values, their
 * predictions, and the algorithm's last coefficients and relative innovation variances.
 */
public class ARMAMLSpForecastState extends ARMAForecastState {
	private double[] finalActualN = new double[0];
	private double[] finalPredN = new double[0];
	private double[][] finalThetas = new double[0][];
	private double[] finalNu = new double[0];
	private int iterCount;

	public ARMAMLSpForecastState() {
	}

	public ARMAMLSpForecastState(TSSpan stateSpan, AMModelSpec modelSpec, double[] parmVector,
			double[] parmSEVector, double[] finalActualZ, double[] finalPredZ, double[] finalActualN,
			double[] finalPredN, double[][] finalThetas, double[] finalNu, int iterCount) {
		super(stateSpan, modelSpec, parmVector, parmSEVector, finalActualZ, finalPredZ);
		this.finalActualN = finalActualN;
		this.finalPredN = finalPredN;
		this.finalThetas = finalThetas;
		this.finalNu = finalNu;
		this.iterCount = iterCount;
	}

	@Override
	protected double[] lastNoise() {
		// Returns the stored array itself, not a copy, so changes made by a caller show up in this
		// state.
		return finalActualN;
	}

	/**
	 * The innovations scaled back by their relative variances.
	 */
	@Override
	protected double[] lastInnovations() {
		double[] a = new double[finalActualN.length];
		for (int i = 0; i < a.length; i++) {
			// A missing or non-positive relative variance counts as 1, which leaves the difference
			// unscaled; with actual 3, prediction 1 and variance 4 the innovation is (3 - 1) / 2 =
			// 1.
			double nu = i < finalNu.length && finalNu[i] > 0 ? finalNu[i] : 1.0;
			a[i] = (finalActualN[i] - finalPredN[i]) / Math.sqrt(nu);
		}
		return a;
	}

	public int GetIterCount() {
		return iterCount;
	}

	@Override
	public BFSharedConst.ForecastStateType getType() {
		return BFSharedConst.ForecastStateType.ARMAMLSP;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		finalActualN = ACSerializationUtils.readDoubleArray(dataInput);
		finalPredN = ACSerializationUtils.readDoubleArray(dataInput);
		// The coefficient rows are stored as a count followed by one array per row, so the rows
		// may differ in length.
		int n = dataInput.readInt();
		finalThetas = new double[n][];
		for (int i = 0; i < n; i++) {
			finalThetas[i] = ACSerializationUtils.readDoubleArray(dataInput);
		}
		finalNu = ACSerializationUtils.readDoubleArray(dataInput);
		iterCount = dataInput.readInt();
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeDoubleArray(finalActualN, dataOutput);
		ACSerializationUtils.writeDoubleArray(finalPredN, dataOutput);
		dataOutput.writeInt(finalThetas.length);
		for (double[] one : finalThetas) {
			ACSerializationUtils.writeDoubleArray(one, dataOutput);
		}
		ACSerializationUtils.writeDoubleArray(finalNu, dataOutput);
		dataOutput.writeInt(iterCount);
	}
}
