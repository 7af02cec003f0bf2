/*
 * Keeps the noise state of a conditional-least-squares ARIMA fit on top of the base forecast
 * state. The last imputed noise values serve as the noise history, and their differences from the
 * one-step predictions serve as the innovations. Both arrays are written after the base fields and
 * read back in that same order.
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
 * ARIMA state for conditional least squares: the last noise values (missing ones imputed) and
 * their one-step predictions, whose differences are the last innovations.
 */
public class ARMACLSForecastState extends ARMAForecastState {
	private double[] finalImputedN = new double[0];
	/**
	 * Must be at least as long as finalImputedN, because lastInnovations indexes it by that
	 * length.
	 */
	private double[] finalPredN = new double[0];

	public ARMACLSForecastState() {
	}

	public ARMACLSForecastState(TSSpan stateSpan, AMModelSpec modelSpec, double[] parmVector, double[] parmSEVector,
			double[] finalActualZ, double[] finalPredZ, double[] finalImputedN, double[] finalPredN) {
		super(stateSpan, modelSpec, parmVector, parmSEVector, finalActualZ, finalPredZ);
		this.finalImputedN = finalImputedN;
		this.finalPredN = finalPredN;
	}

	@Override
	protected double[] lastNoise() {
		return finalImputedN;
	}

	@Override
	protected double[] lastInnovations() {
		// For example, imputed {2.0, 3.5} and predicted {1.5, 4.0} give innovations {0.5, -0.5}.
		double[] a = new double[finalImputedN.length];
		for (int i = 0; i < a.length; i++) {
			a[i] = finalImputedN[i] - finalPredN[i];
		}
		return a;
	}

	@Override
	public BFSharedConst.ForecastStateType getType() {
		return BFSharedConst.ForecastStateType.ARMACLS;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		// These are read after the base fields and in the order writeObject writes them, or the
		// stream falls out of step.
		finalImputedN = ACSerializationUtils.readDoubleArray(dataInput);
		finalPredN = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeDoubleArray(finalImputedN, dataOutput);
		ACSerializationUtils.writeDoubleArray(finalPredN, dataOutput);
	}
}
