package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.spec.TSModelSpec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What a model keeps to forecast after the span it was estimated on: its specification,
 * parameters (the error variance last) and the values it needs from the end of that span.
 */
public abstract class ForecastState implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	protected TSSpan stateSpan = new TSSpan();

	protected ForecastState() {
	}

	protected ForecastState(TSSpan stateSpan) {
		this.stateSpan = stateSpan;
	}

	/**
	 * The span the state follows.
	 */
	public TSSpan GetStateSpan() {
		return stateSpan;
	}

	public abstract TSModelSpec GetModelSpec();

	public abstract double[] GetParmVector();

	public abstract double[] GetParmSEVector();

	public abstract void Accept(ForecastStateVisitor visitor);

	public abstract BFSharedConst.ForecastStateType getType();

	/**
	 * Forecasts of the transformed target 1..horizon steps after the span, with their variances,
	 * into forecasts and predVar (from index 0); predictors holds the future values of the
	 * predictors.
	 */
	public abstract void Forecast(TSDataSeriesArray predictors, int horizon, TSDataSeries forecasts,
			TSDataSeries predVar);

	/**
	 * The noise forecast by the last Forecast, or null.
	 */
	public abstract TSDataSeries getPredNoise();

	/**
	 * The transfer functions forecast by the last Forecast, or null.
	 */
	public abstract TSDataSeries getFutureTF();

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		stateSpan = ACSerializationUtils.readObject(TSSpan.class, dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(TSSpan.class, stateSpan, dataOutput);
	}
}
