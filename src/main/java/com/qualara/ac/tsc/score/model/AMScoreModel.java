package com.qualara.ac.tsc.score.model;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acpmml.settings.ScoreSettings;
import com.qualara.ac.tsc.forecast.ARMAForecastState;
import com.qualara.ac.tsc.forecast.MakeForecastState;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.ac.tsc.model.arima.AMModel;
import com.qualara.ac.tsc.spec.AMModelSpec;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * An ARIMA model read from the PMML the builders export: its orders and coefficients, transfer
 * functions, and the values of its target and predictors over its span, which give its state at
 * the span's end. New values of the series (one-step forecasts of them) move that state on before
 * forecasting further; limits are at the confidence level of the score settings.
 */
public class AMScoreModel {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final ScoreSettings scoreSettings;
	private String targetName;
	private final List<String> predictorsName = new ArrayList<String>();
	private AMModel model;
	private double[] y;
	private final List<double[]> x = new ArrayList<double[]>();
	private final java.util.Map<Integer, double[]> finalX = new java.util.HashMap<Integer, double[]>();
	private double[] lower;
	private double[] upper;

	public AMScoreModel(InputStream inputStream, ScoreSettings scoreSettings) {
		this(ESScoreModel.firstModel(ESScoreModel.parse(inputStream)), scoreSettings, null);
	}

	/**
	 * The model of the named target; keepHistory is kept for the callers' form (the values of the
	 * series are always kept).
	 */
	public AMScoreModel(InputStream inputStream, ScoreSettings scoreSettings, String targetName, boolean keepHistory) {
		this(ESScoreModel.firstModel(ESScoreModel.parse(inputStream)), scoreSettings, targetName);
	}

	/**
	 * From a TimeSeriesModel element.
	 */
	public AMScoreModel(Element element, ScoreSettings scoreSettings, String targetName) {
		this.scoreSettings = scoreSettings;
		this.targetName = targetName;
		Element arima = ESScoreModel.child(element, "ARIMA");
		if (arima == null) {
			throw new ACException(ACMessages.PMML_PARSE_ERROR);
		}
		Element nonSeasonal = ESScoreModel.child(arima, "NonseasonalComponent");
		Element seasonal = ESScoreModel.child(arima, "SeasonalComponent");
		double constant = ESScoreModel.number(arima, "constantTerm");
		boolean hasConstant = !Double.isNaN(constant) && constant != 0.0;
		int[] o = { order(nonSeasonal, "p"), order(nonSeasonal, "d"), order(nonSeasonal, "q"), order(seasonal, "P"),
				order(seasonal, "D"), order(seasonal, "Q") };
		int period = seasonal == null ? 0 : order(seasonal, "period");
		AMModelSpec spec = new AMModelSpec(o[0], o[1], o[2], o[3], o[4], o[5], period, hasConstant);
		spec.SetYTransformSpec(new TSTransformSpec(BFSharedConst.TSFunctionType.fromString(arima
				.getAttribute("transformation")), 0, 0, 0));
		List<Double> parms = new ArrayList<Double>();
		if (hasConstant) {
			parms.add(constant);
		}
		add(parms, ar(nonSeasonal));
		add(parms, ar(seasonal));
		add(parms, ma(nonSeasonal));
		add(parms, ma(seasonal));
		NodeList regressors = arima.getElementsByTagName("DynamicRegressor");
		for (int i = 0; i < regressors.getLength(); i++) {
			Element regressor = (Element) regressors.item(i);
			Element numerator = ESScoreModel.child(ESScoreModel.child(regressor, "Numerator"), "NonseasonalFactor");
			Element seasonalNumerator = ESScoreModel.child(ESScoreModel.child(regressor, "Numerator"), "SeasonalFactor");
			Element denominator = ESScoreModel.child(ESScoreModel.child(regressor, "Denominator"), "NonseasonalFactor");
			double[] omega = ESScoreModel.numbers(ESScoreModel.child(numerator, "Array"));
			double[] delta = ESScoreModel.numbers(ESScoreModel.child(denominator, "Array"));
			spec.AddXSpec(new AMModelSpec.XSpec(regressor.getAttribute("field"), omega.length - 1, delta.length,
					order(regressor, "delay"), order(numerator, "difference"), order(seasonalNumerator, "difference"),
					BFSharedConst.TSFunctionType.fromString(regressor.getAttribute("transformation"))));
			add(parms, omega);
			add(parms, delta);
			predictorsName.add(regressor.getAttribute("field"));
			x.add(ESScoreModel.timeSeries(ESScoreModel.child(ESScoreModel.child(regressor, "RegressorValues"),
					"TimeSeries")));
		}
		parms.add(ESScoreModel.extension(element, "errVariance"));
		double[] v = new double[parms.size()];
		for (int i = 0; i < v.length; i++) {
			v[i] = parms.get(i);
		}
		model = new AMModel(spec, v);
		y = ESScoreModel.timeSeries(ESScoreModel.child(element, "TimeSeries"));
	}

	private static int order(Element element, String attribute) {
		double value = ESScoreModel.number(element, attribute);
		return Double.isNaN(value) ? 0 : (int) value;
	}

	private static double[] ar(Element component) {
		return ESScoreModel.numbers(ESScoreModel.child(ESScoreModel.child(component, "AR"), "Array"));
	}

	private static double[] ma(Element component) {
		return ESScoreModel.numbers(ESScoreModel.child(ESScoreModel.child(ESScoreModel.child(component, "MA"),
				"MACoefficients"), "Array"));
	}

	private static void add(List<Double> list, double[] values) {
		for (double v : values) {
			list.add(v);
		}
	}

	public String getTargetName() {
		return targetName;
	}

	public List<String> getPredictorsName() {
		return predictorsName;
	}

	/**
	 * How many values of the target the state needs: those differencing takes and the AR or MA
	 * degree, at least one.
	 */
	public int getMaxLen() {
		int[] np = { 0 }, nq = { 0 };
		model.GetSpec().GetARMADegrees(np, nq);
		return Math.max(1, model.getYDiff().DiffDegree() + Math.max(np[0], nq[0]));
	}

	/**
	 * How many values of a predictor its transfer function needs: its lags, delay and
	 * differencing, at least one.
	 */
	public int getFinalXLen(int index) {
		int[] num = { 0 }, den = { 0 }, dd = { 0 };
		model.GetSpec().GetXDegrees(index, num, den, dd);
		return Math.max(1, num[0] + dd[0] + 1);
	}

	/**
	 * The last values of a predictor at the end of the target's span, as the data (or a
	 * scenario) has them: the inputs of its transfer function's lags in the forecasts, the state
	 * of the noise staying that of the model's values.
	 */
	public void setfinalX(int index, double[] values) {
		finalX.put(index, values);
	}

	private TSDataSeriesArray xSeries(int length) {
		TSDataSeriesArray result = new TSDataSeriesArray();
		for (double[] one : x) {
			result.add(new TSDataSeries(Arrays.copyOf(one, length)));
		}
		return result;
	}

	/**
	 * Forecasts of the next span points after the target's values, the predictors' future values
	 * (in the model's order) given.
	 */
	public double[] forecast(TSSeriesArray predictorFutures, int span, boolean interval) {
		CompStatus status = new CompStatus();
		ARMAForecastState state = MakeForecastState.MakeAMState(model, new TSDataSeries(y), xSeries(y.length),
				new TSSpan(0, y.length), status);
		if (state == null) {
			TSBUtils.CheckCompStatus(status);
			throw new ACException(ACMessages.UNKNOWN_ERROR);
		}
		for (java.util.Map.Entry<Integer, double[]> one : finalX.entrySet()) {
			state.SetFinalX(one.getKey(), one.getValue());
		}
		TSDataSeriesArray futures = new TSDataSeriesArray();
		for (int i = 0; i < x.size(); i++) {
			futures.add(new TSDataSeries(i < predictorFutures.Count() ? predictorFutures.GetSeries(i) : new double[span]));
		}
		lower = interval ? new double[span] : null;
		upper = interval ? new double[span] : null;
		return new TSFModel(null, state).Forecast(futures, span, scoreSettings.getConfidenceLevel(), lower, upper);
	}

	/**
	 * One-step forecasts of the last newDataLen values of ySeries (whose earlier values overlap
	 * the end of the target's span), the predictors' values of the same points in xSeries; those
	 * values then extend the series the state comes from.
	 */
	public double[] forecast(TSDataSeries ySeries, TSDataSeriesArray xSeries, int newDataLen, boolean interval) {
		int old = y.length;
		y = Arrays.copyOf(y, old + newDataLen);
		for (int i = 0; i < newDataLen; i++) {
			y[old + i] = ySeries.get(ySeries.Length() - newDataLen + i);
		}
		for (int k = 0; k < x.size(); k++) {
			double[] values = Arrays.copyOf(x.get(k), old + newDataLen);
			TSDataSeries newX = k < xSeries.size() ? xSeries.get(k) : null;
			for (int i = 0; i < newDataLen; i++) {
				values[old + i] = newX == null ? Double.NaN : newX.get(newX.Length() - newDataLen + i);
			}
			x.set(k, values);
		}
		TSDataSeries fitted = new TSDataSeries();
		TSDataSeries variance = new TSDataSeries();
		CompStatus status = new CompStatus();
		model.Forecast(new TSDataSeries(y), xSeries(y.length), new TSSpan(0, y.length), fitted, variance, status);
		TSBUtils.CheckCompStatus(status);
		TSTransformSpec spec = model.GetSpec().GetYTransformSpec();
		double z = DistributionFunctions.idfStdNorm(0.5 + scoreSettings.getConfidenceLevel() / 2.0);
		double[] result = new double[newDataLen];
		lower = interval ? new double[newDataLen] : null;
		upper = interval ? new double[newDataLen] : null;
		for (int i = 0; i < newDataLen; i++) {
			double f = fitted.get(old + i);
			double sd = Math.sqrt(variance.get(old + i));
			result[i] = spec.Inverse(f);
			if (interval) {
				lower[i] = spec.Inverse(f - z * sd);
				upper[i] = spec.Inverse(f + z * sd);
			}
		}
		return result;
	}

	/**
	 * A model of the same orders, constant, transformation and transfer functions, to be
	 * estimated again.
	 */
	public AMModel newModel() {
		return new AMModel(model.GetSpec().clone());
	}

	public double[] getConfidenceLowerLimits() {
		return lower;
	}

	public double[] getConfidenceUpperLimits() {
		return upper;
	}
}
