/*
 * Forecasts an exponential smoothing model from its smoothing state at the end of its span.
 * Forecast splits the parameter vector into smoothing weights (the leading ParmCount(false)
 * entries) and the error variance (its last entry). It then asks ESModel for the point forecast
 * and the forecast variance at each step ahead. The state carries no noise or transfer-function
 * parts, and its serialized form is the base span followed by spec, parameters, standard errors
 * and smoothing state.
 */
package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.es.ESModel;
import com.qualara.ac.tsc.model.es.WIESSmState;
import com.qualara.ac.tsc.spec.ESModelSpec;
import com.qualara.ac.tsc.spec.TSModelSpec;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The smoothing state of an exponential smoothing model after its span, with its weights.
 */
public class ESForecastState extends ForecastState {
	private ESModelSpec modelSpec;
	private double[] parmVector;
	private double[] parmSEVector;
	private WIESSmState smState;

	public ESForecastState() {
	}

	public ESForecastState(TSSpan span, ESModelSpec modelSpec, double[] parmVector, double[] parmSEVector,
			WIESSmState smState) {
		super(span);
		this.modelSpec = modelSpec;
		this.parmVector = parmVector;
		this.parmSEVector = parmSEVector;
		this.smState = smState;
	}

	public WIESSmState GetSmState() {
		return smState;
	}

	@Override
	public TSModelSpec GetModelSpec() {
		return modelSpec;
	}

	@Override
	public double[] GetParmVector() {
		return parmVector;
	}

	@Override
	public double[] GetParmSEVector() {
		return parmSEVector;
	}

	@Override
	public void Accept(ForecastStateVisitor visitor) {
		visitor.Visit(this);
	}

	@Override
	public BFSharedConst.ForecastStateType getType() {
		return BFSharedConst.ForecastStateType.ES;
	}

	private double[] weights() {
		// Arrays.copyOf truncates the vector to the weight count, or pads it with zeros if the
		// count exceeds its length; with parameters [0.3, 0.1, 2.5] and two weights this gives
		// [0.3, 0.1].
		return java.util.Arrays.copyOf(parmVector, modelSpec.ParmCount(false));
	}

	@Override
	public void Forecast(TSDataSeriesArray predictors, int horizon, TSDataSeries forecasts, TSDataSeries predVar) {
		forecasts.SetLength(horizon);
		predVar.SetLength(horizon);
		double[] w = weights();
		// The error variance is the last parameter, 2.5 in the example above; predictors are not
		// used by this model.
		double sigma2 = parmVector[parmVector.length - 1];
		// Steps run from 1, one step ahead, and land at index h - 1, so the output starts at index
		// 0.
		for (int h = 1; h <= horizon; h++) {
			forecasts.set(h - 1, ESModel.Predict(modelSpec.GetESModelType(), w, smState, h));
			predVar.set(h - 1, ESModel.ForecastVariance(modelSpec.GetESModelType(), modelSpec.GetSeasonLength(), w,
					sigma2, h));
		}
	}

	@Override
	public TSDataSeries getPredNoise() {
		return null;
	}

	@Override
	public TSDataSeries getFutureTF() {
		return null;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		super.readObject(dataInput);
		modelSpec = ACSerializationUtils.readObject(ESModelSpec.class, dataInput);
		parmVector = ACSerializationUtils.readDoubleArray(dataInput);
		parmSEVector = ACSerializationUtils.readDoubleArray(dataInput);
		smState = ACSerializationUtils.readObject(WIESSmState.class, dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeObject(ESModelSpec.class, modelSpec, dataOutput);
		ACSerializationUtils.writeDoubleArray(parmVector, dataOutput);
		ACSerializationUtils.writeDoubleArray(parmSEVector, dataOutput);
		ACSerializationUtils.writeObject(WIESSmState.class, smState, dataOutput);
	}
}
