/*
 * Carries one series' multi-step forecast between tasks: its FieldID, an error code, the model
 * lag, parallel arrays of forecast values and variances, and the model's degrees of freedom. An
 * instance is rebuilt by the no-argument constructor followed by readObject, which must read the
 * fields in the same order that writeObject writes them.
 */
package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The forecasts of one series for the remaining steps of the span, one value and one variance per
 * step, with the degrees of freedom of the series' model.
 */
public class ForecastMultiStepsResult implements ACSerializable {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private FieldID name = null;
	private int errCode = 0;
	private int modelLag = 0;
	/**
	 * When built by TCMForecastMapper.forecastValues, element k is the forecast of step done + k,
	 * and the same index in forecastedVariance holds its variance.
	 */
	private double[] forecastedVal = null;
	private double[] forecastedVariance = null;
	private double df = 0;

	public ForecastMultiStepsResult() {
	}

	/**
	 * Stores the arrays by reference, so later changes the caller makes to them show in this
	 * result and in what writeObject sends.
	 */
	public ForecastMultiStepsResult(FieldID name, int errCode, int modelLag, double[] forecastedVal,
			double[] forecastedVariance, double df) {
		this.name = name;
		this.errCode = errCode;
		this.modelLag = modelLag;
		this.forecastedVal = forecastedVal;
		this.forecastedVariance = forecastedVariance;
		this.df = df;
	}

	public FieldID getName() {
		return name;
	}

	public int getErrCode() {
		return errCode;
	}

	public int getModelLag() {
		return modelLag;
	}

	public double[] getForecastedVal() {
		return forecastedVal;
	}

	public double[] getForecastedVariance() {
		return forecastedVariance;
	}

	public double getDf() {
		return df;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(FieldID.class, name, dataOutput);
		dataOutput.writeInt(errCode);
		dataOutput.writeInt(modelLag);
		ACSerializationUtils.writeDoubleArray(forecastedVal, dataOutput);
		ACSerializationUtils.writeDoubleArray(forecastedVariance, dataOutput);
		dataOutput.writeDouble(df);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Overwrites every field of this instance in place and returns it, so a reused instance
		// keeps nothing from its earlier contents.
		name = ACSerializationUtils.readObject(FieldID.class, dataInput);
		errCode = dataInput.readInt();
		modelLag = dataInput.readInt();
		forecastedVal = ACSerializationUtils.readDoubleArray(dataInput);
		forecastedVariance = ACSerializationUtils.readDoubleArray(dataInput);
		df = dataInput.readDouble();
		return this;
	}
}
