/*
 * Carries one series' forecast for a single step between tasks: its FieldID, an error code, the
 * model lag, a type flag, the forecast value and variance, and the model's degrees of freedom. An
 * instance is rebuilt by the no-argument constructor followed by readObject, which reads the
 * fields in the order that writeObject writes them. Only the value and the variance have setters,
 * so they alone can change after construction.
 */
package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The forecast of one series for one step: the value, its variance and the degrees of freedom
 * of the series' model. The forecasted type is 1 for a forecast computed from the whole data of
 * the series, 0 for a placeholder that a full forecast of the same series replaces.
 */
public class ForecastOneStepResult implements ACSerializable {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private FieldID name = null;
	private int errorCode = 0;
	private int modelLag = 0;
	/**
	 * Defaults to 1.0, the value that TCMForecastMapper.forecastValues passes. The class comment
	 * gives 0 as a placeholder that a full forecast of the same series replaces.
	 */
	private double forecastedType = 1.0;
	private double forecastedValue = 0;
	private double forecastedVariance = 0;
	private double df = 0;

	public ForecastOneStepResult() {
	}

	public ForecastOneStepResult(FieldID name, int errorCode, int modelLag, double forecastedType,
			double forecastedValue, double forecastedVariance, double df) {
		this.name = name;
		this.errorCode = errorCode;
		this.modelLag = modelLag;
		this.forecastedType = forecastedType;
		this.forecastedValue = forecastedValue;
		this.forecastedVariance = forecastedVariance;
		this.df = df;
	}

	public FieldID getName() {
		return name;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getModelLag() {
		return modelLag;
	}

	public double getForecastedType() {
		return forecastedType;
	}

	public double getForecastedValue() {
		return forecastedValue;
	}

	public void setForecastedValue(double forecastedValue) {
		this.forecastedValue = forecastedValue;
	}

	public double getForecastedVariance() {
		return forecastedVariance;
	}

	public void setForecastedVariance(double forecastedVariance) {
		this.forecastedVariance = forecastedVariance;
	}

	public double getDf() {
		return df;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(FieldID.class, name, dataOutput);
		dataOutput.writeInt(errorCode);
		dataOutput.writeInt(modelLag);
		// The type goes out as an eight-byte double after the two four-byte ints, and readObject
		// must read it with these same widths.
		dataOutput.writeDouble(forecastedType);
		dataOutput.writeDouble(forecastedValue);
		dataOutput.writeDouble(forecastedVariance);
		dataOutput.writeDouble(df);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Overwrites all seven fields of this instance and returns it, so after a read the type is
		// whatever was written, never the default.
		name = ACSerializationUtils.readObject(FieldID.class, dataInput);
		errorCode = dataInput.readInt();
		modelLag = dataInput.readInt();
		forecastedType = dataInput.readDouble();
		forecastedValue = dataInput.readDouble();
		forecastedVariance = dataInput.readDouble();
		df = dataInput.readDouble();
		return this;
	}
}
