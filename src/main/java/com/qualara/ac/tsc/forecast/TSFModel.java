/*
 * Pairs a model's estimation results with its forecast state and turns the state's forecasts, made
 * on the transformed scale, back to the target's scale. Limits are built as the forecast plus or
 * minus a normal quantile times the standard deviation, before the transformation is inverted. The
 * fit-and-forecast variant lays fitted values from the estimation info and these forecasts onto
 * one series indexed by time point. Serialization writes the state's type name ahead of the state,
 * so readObject can build the right subclass before reading it.
 */
package com.qualara.ac.tsc.forecast;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.ac.tsc.model.croston.MCForecastState;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An estimated model ready to forecast: its estimation info and its forecast state, the target
 * it models and the status its building ended with.
 */
public class TSFModel implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private EstimationInfo estimationInfo;
	private ForecastState forecastState;
	private String target;
	private CompStatus status = new CompStatus();

	public TSFModel() {
	}

	public TSFModel(EstimationInfo estimationInfo, ForecastState forecastState) {
		this.estimationInfo = estimationInfo;
		this.forecastState = forecastState;
	}

	public EstimationInfo GetEstimationInfo() {
		return estimationInfo;
	}

	public ForecastState GetForecastState() {
		return forecastState;
	}

	public double GetGOFStat(BFSharedConst.GOFStatType type) {
		// Missing when no estimation info is held.
		return estimationInfo == null ? MissingValue.getMissing() : estimationInfo.GetGOFStat(type);
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public CompStatus getStatus() {
		return status;
	}

	public void setStatus(CompStatus status) {
		this.status = status;
	}

	/**
	 * Forecasts of the target 1..horizon steps after the estimation span, on the target's scale,
	 * with the limits of the confidence level (the limits computed on the transformed scale and
	 * turned back); lower and upper may be null.
	 */
	public double[] Forecast(TSDataSeriesArray predictors, int horizon, double confidenceLevel, double[] lower,
			double[] upper) {
		TSDataSeries forecasts = new TSDataSeries();
		TSDataSeries variance = new TSDataSeries();
		forecastState.Forecast(predictors, horizon, forecasts, variance);
		TSTransformSpec spec = forecastState.GetModelSpec().GetYTransformSpec();
		// For 0.95 this is the 0.975 quantile of the standard normal, about 1.96.
		double z = DistributionFunctions.idfStdNorm(0.5 + confidenceLevel / 2.0);
		double[] result = new double[horizon];
		for (int h = 0; h < horizon; h++) {
			double f = forecasts.get(h);
			double sd = Math.sqrt(variance.get(h));
			// Each limit is inverted on its own, so under a nonlinear transformation the limits
			// need not sit symmetrically around the forecast.
			result[h] = spec.Inverse(f);
			if (lower != null) {
				lower[h] = spec.Inverse(f - z * sd);
			}
			if (upper != null) {
				upper[h] = spec.Inverse(f + z * sd);
			}
		}
		return result;
	}

	/**
	 * Fitted values over useSpan and forecasts of its lead time (isFit), or only forecasts past
	 * the estimation span (isForecast), into forecasts; forecastInterVal gets the lower and upper
	 * 95% limits when asked.
	 */
	public void Forecast(TSDataSeries ySeries, TSSpan estimateSpan, TSSpan useSpan, Boolean isFit,
			Boolean isForecast, Boolean isInterVal, TSDataSeries forecasts, TSDataSeriesArray forecastInterVal,
			CompStatus fcstStatus) {
		fcstStatus.Reset(CompStatus.RetCode.kRCOK);
		int end = estimateSpan.End();
		// Counts the steps from the end of the estimation span to the end of the use span plus its
		// lead time; with estimation end 100, use end 100 and lead time 12 this is 12, filling
		// points 100 to 111.
		int horizon = useSpan.End() + useSpan.LeadTime() - end;
		// The series only grows: it covers the forecast points but keeps any longer length it
		// already had.
		int length = Math.max(end + Math.max(horizon, 0), forecasts.Length());
		forecasts.SetLength(length);
		TSDataSeries lower = new TSDataSeries(length);
		TSDataSeries upper = new TSDataSeries(length);
		if (isFit && estimationInfo != null && estimationInfo.getFitValues() != null) {
			double[] fit = estimationInfo.getFitValues();
			// Fitted values fill from the start of the use span to the estimation end or the end
			// of the fit array, whichever comes first.
			for (int t = useSpan.Begin(); t < Math.min(end, fit.length); t++) {
				forecasts.set(t, fit[t]);
			}
		}
		if ((isFit || isForecast) && horizon > 0 && forecastState != null) {
			double[] lo = new double[horizon];
			double[] up = new double[horizon];
			// The limits here are fixed at 95%, and no future predictor values are supplied.
			double[] values = Forecast(new TSDataSeriesArray(), horizon, 0.95, lo, up);
			for (int h = 0; h < horizon; h++) {
				forecasts.set(end + h, values[h]);
				lower.set(end + h, lo[h]);
				upper.set(end + h, up[h]);
			}
		}
		if (isInterVal) {
			forecastInterVal.add(lower);
			forecastInterVal.add(upper);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		estimationInfo = ACSerializationUtils.readObject(EstimationInfo.class, dataInput);
		String type = ACSerializationUtils.readString(dataInput);
		if (type != null) {
			BFSharedConst.ForecastStateType stateType = BFSharedConst.ForecastStateType.valueOf(type);
			// The MC type is built here directly and every other type through MakeForecastState;
			// valueOf throws for a name that is not a constant of the type.
			forecastState = stateType == BFSharedConst.ForecastStateType.MC ? new MCForecastState()
					: MakeForecastState.makeState(stateType);
			forecastState.readObject(dataInput);
		}
		target = ACSerializationUtils.readString(dataInput);
		status = new CompStatus();
		status.Reset(CompStatus.RetCode.valueOf(ACSerializationUtils.readString(dataInput)), dataInput.readBoolean());
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(EstimationInfo.class, estimationInfo, dataOutput);
		// A null type name records that there is no forecast state, and readObject then skips
		// reading one.
		ACSerializationUtils.writeString(forecastState == null ? null : forecastState.getType().toString(), dataOutput);
		if (forecastState != null) {
			forecastState.writeObject(dataOutput);
		}
		ACSerializationUtils.writeString(target, dataOutput);
		ACSerializationUtils.writeString(status.GetRetCode().toString(), dataOutput);
		dataOutput.writeBoolean(status.IsWarning());
	}
}
