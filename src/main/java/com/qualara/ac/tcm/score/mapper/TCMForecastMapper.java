package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.actimeseries.meta.SeriesRecord;
import com.qualara.ac.actimeseries.meta.SeriesRecordIterator;
import com.qualara.ac.tcm.TargetPredictorGraph;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.Predictor;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Forecasts the series of a score step from their TCM (or AR) models. A step h (0 based) of a
 * series s is
 * <pre>
 *   s[T+h] = intercept + sum over predictors p, j = 0..lag-1 of beta_p[j] * p[T+h-lag+j]
 * </pre>
 * (beta[0] on the oldest lag), where a value p[t] with t &lt; T is the history of p and one with
 * t &gt;= T a forecast of an earlier step. Its variance is the mean squared error of the model
 * plus beta_p[j]^2 times the variance of each forecast value used, history counting 0. A series
 * whose model needs a predictor the data lacks gets error code 4 and a missing forecast.
 * <p>
 * One step is forecast per pass (the forecasts of the earlier steps come in the shared data), or
 * every remaining step at once when the settings ask for a multi-step forecast.
 */
public class TCMForecastMapper {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private TCMScoreSettings settings = null;
	private VarList varList = null;
	private VarList builtModelVarList = null;
	private List<String> entryList = null;
	private ReadableContainer tcmxmlCon = null;
	private TCMScoreSharedData sharedData = null;
	private RecordChannel inputRecordChannel = null;
	/** whether the input holds the selected data of a data parallel map rather than series records */
	private boolean selectedData = false;

	private ModelManager modelMgr = null;
	private Map<FieldID, double[]> history = null;
	private int numberOfPoints = 0;
	private Map<FieldID, double[]> values = new HashMap<FieldID, double[]>();
	private Map<FieldID, double[]> variances = new HashMap<FieldID, double[]>();
	private Map<String, ACSerializable> result = null;

	/**
	 * Mapper of a forecast step: the entries of its instruction, the shared data serialized.
	 */
	public TCMForecastMapper(TCMScoreSettings settings, VarList varList, TargetPredictorGraph graph,
			List<String> entryList, ReadableContainer tcmxmlCon, VarList builtModelVarList,
			DataInput sharedDataInput, RecordChannel inputRecordChannel) {
		this(settings, varList, graph, entryList, tcmxmlCon, builtModelVarList,
				readSharedData(sharedDataInput), inputRecordChannel);
		this.selectedData = false;
	}

	/**
	 * Reducer of a data parallel forecast step: without an entry list the targets of the shared
	 * data's keys are forecast, from the selected data of the map.
	 */
	public TCMForecastMapper(TCMScoreSettings settings, VarList varList, TargetPredictorGraph graph,
			List<String> entryList, ReadableContainer tcmxmlCon, VarList builtModelVarList,
			TCMScoreSharedData sharedData, RecordChannel inputRecordChannel) {
		this.settings = settings;
		this.varList = varList;
		this.tcmxmlCon = tcmxmlCon;
		this.builtModelVarList = builtModelVarList;
		this.sharedData = sharedData;
		this.inputRecordChannel = inputRecordChannel;
		this.entryList = (entryList != null) ? entryList : keyTargets(sharedData);
		this.selectedData = true;
	}

	static TCMScoreSharedData readSharedData(DataInput dataInput) {
		TCMScoreSharedData data = new TCMScoreSharedData();
		try {
			data.readObject(dataInput);
		} catch (IOException e) {
			throw new ACException(e, ACMessages.SERIALIZATION_ERROR);
		}
		return data;
	}

	/**
	 * The series of all keys of the shared data, each once.
	 */
	static List<String> keyTargets(TCMScoreSharedData sharedData) {
		Set<String> targets = new LinkedHashSet<String>();
		if (sharedData.getKeyTargetsInfo() != null) {
			for (List<String> list : sharedData.getKeyTargetsInfo().values()) {
				targets.addAll(list);
			}
		}
		return new ArrayList<String>(targets);
	}

	/**
	 * Loads the models of the entries and the data of the series they use.
	 */
	public void init() {
		modelMgr = new ModelManager(varList, builtModelVarList, settings.getDimensionMetricFieldIndex());
		modelMgr.getModels(tcmxmlCon, entryList, 0, entryList.size());
		history = readSeries(settings, varList, builtModelVarList, inputRecordChannel, selectedData, modelMgr);
		for (double[] data : history.values()) {
			numberOfPoints = Math.max(numberOfPoints, data.length);
		}
	}

	/**
	 * The data of the series the loaded models use, keyed by their FieldID in the coding of the
	 * model: read from the series records of the input, or from the selected data (serialized
	 * TCMScoreSharedData whose values are the series) of a data parallel map.
	 */
	static Map<FieldID, double[]> readSeries(TCMScoreSettings settings, VarList varList,
			VarList builtModelVarList, RecordChannel input, boolean selectedData, ModelManager modelMgr) {
		Map<FieldID, double[]> data = new HashMap<FieldID, double[]>();
		RecordIterator it = input.getRecordIterator();
		if (selectedData) {
			while (it.hasNext()) {
				TCMScoreSharedData selected = ACSerializationUtils.readObject(TCMScoreSharedData.class, it.next());
				data.putAll(selected.getForecastedValues());
			}
			return data;
		}
		int[] dimMetricFieldIndex = settings.getDimensionMetricFieldIndex();
		List<Integer> dimFieldIndex = new ArrayList<Integer>();
		for (int i = 0; i < dimMetricFieldIndex.length - 1; i++) {
			dimFieldIndex.add(dimMetricFieldIndex[i]);
		}
		SeriesRecordIterator records = new SeriesRecordIterator(it, dimFieldIndex,
				dimMetricFieldIndex[dimMetricFieldIndex.length - 1], settings.getValueFieldIndex(), null);
		while (records.hasNext()) {
			SeriesRecord record = records.next();
			FieldID fid = TCMScoreUtils.getFieldID(varList, record, settings.isDataEncoded(),
					dimMetricFieldIndex, builtModelVarList);
			if (fid != null && (modelMgr == null || modelMgr.containTimeSeries(fid))) {
				data.put(fid, record.getSeriesData());
			}
		}
		return data;
	}

	/**
	 * The mean squared error of a model: from its diagnostics, else its residual sum of squares
	 * over its degrees of freedom (AR models).
	 */
	static double mse(TCMScoreModel model) {
		double mse = model.getMse();
		if (MissingValue.isMissing(mse) || Double.isNaN(mse)) {
			mse = (model.getdF() > 0) ? model.getResidualSumSquares() / model.getdF() : 0.0;
		}
		return mse;
	}

	/**
	 * The coefficient of a predictor for lag position j, j = 0 the oldest lag.
	 */
	static double beta(Predictor predictor, int j) {
		double[] betas = predictor.getBetas();
		return predictor.isOldestToNewest() ? betas[j] : betas[betas.length - 1 - j];
	}

	/**
	 * Forecasts the step of this pass, or every remaining step for a multi-step forecast.
	 */
	public void forecastValues() {
		int span = settings.getForecastSpan();
		int done = sharedData.getHasForecastedSteps();
		int last = settings.isMultiStpesForecast() ? span : Math.min(done + 1, span);
		int modelLag = modelMgr.getMaxModelLag();

		// the forecasts of the earlier steps from the shared data
		for (Map.Entry<FieldID, double[]> entry : sharedData.getForecastedValues().entrySet()) {
			double[][] decoded = decodeForecasts(entry.getValue(), done, span, sharedData.isHasInterVal());
			values.put(entry.getKey(), decoded[0]);
			variances.put(entry.getKey(), decoded[1]);
		}

		Map<FieldID, Integer> errors = new HashMap<FieldID, Integer>();
		for (int h = done; h < last; h++) {
			for (String entry : entryList) {
				FieldID fid = TCMScoreUtils.getFieldIDFromStr(entry);
				TCMScoreModel model = modelMgr.getTCMModel(fid);
				if (model == null) {
					continue;
				}
				double[] forecast = forecastStep(model, h);
				if (forecast == null) {
					errors.put(fid, 4);
					forecast = new double[] { MissingValue.getMissing(), MissingValue.getMissing() };
				}
				seriesArray(values, fid, span)[h] = forecast[0];
				seriesArray(variances, fid, span)[h] = forecast[1];
			}
		}

		result = new HashMap<String, ACSerializable>();
		for (String entry : entryList) {
			FieldID fid = TCMScoreUtils.getFieldIDFromStr(entry);
			TCMScoreModel model = modelMgr.getTCMModel(fid);
			if (model == null) {
				continue;
			}
			int errorCode = errors.containsKey(fid) ? errors.get(fid) : 0;
			double[] v = values.get(fid);
			double[] var = variances.get(fid);
			if (settings.isMultiStpesForecast()) {
				result.put(entry, new ForecastMultiStepsResult(fid, errorCode, modelLag,
						Arrays.copyOfRange(v, done, last), Arrays.copyOfRange(var, done, last), model.getdF()));
			} else {
				result.put(entry, new ForecastOneStepResult(fid, errorCode, modelLag, 1.0, v[done], var[done],
						model.getdF()));
			}
		}
	}

	private static double[] seriesArray(Map<FieldID, double[]> map, FieldID fid, int span) {
		double[] array = map.get(fid);
		if (array == null) {
			array = new double[span];
			Arrays.fill(array, MissingValue.getMissing());
			map.put(fid, array);
		}
		return array;
	}

	/**
	 * Value and variance of step h of the model's target, or null when a value it needs is not
	 * known.
	 */
	private double[] forecastStep(TCMScoreModel model, int h) {
		double value = model.getIntercept();
		double variance = mse(model);
		for (Predictor predictor : model.getPredictors()) {
			int lag = predictor.getMaxLag();
			for (int j = 0; j < lag; j++) {
				int t = numberOfPoints + h - lag + j;
				double[] vv = valueAt(predictor.getName(), t);
				if (vv == null) {
					return null;
				}
				double b = beta(predictor, j);
				value += b * vv[0];
				variance += b * b * vv[1];
			}
		}
		return new double[] { value, variance };
	}

	private double[] valueAt(FieldID series, int t) {
		double value;
		double variance = 0;
		if (t < numberOfPoints) {
			double[] data = history.get(series);
			if (data == null || t < 0 || t >= data.length) {
				return null;
			}
			value = data[t];
		} else {
			double[] v = values.get(series);
			if (v == null) {
				return null;
			}
			value = v[t - numberOfPoints];
			variance = variances.get(series)[t - numberOfPoints];
		}
		if (MissingValue.isMissing(value) || Double.isNaN(value)) {
			return null;
		}
		return new double[] { value, variance };
	}

	/**
	 * The forecasts of the earlier steps of one series in the shared data: the whole array
	 * ([df, value, variance, ...] with intervals, [value, ...] without) or, past the model lag,
	 * only the last steps of it ([value, variance, ...] or [value, ...]) up to step done. Gives
	 * the values and the variances (0 when there are no intervals) by step, missing where not
	 * known.
	 */
	static double[][] decodeForecasts(double[] array, int done, int span, boolean interval) {
		double[] v = new double[span];
		double[] var = new double[span];
		Arrays.fill(v, MissingValue.getMissing());
		if (array == null) {
			return new double[][] { v, var };
		}
		if (interval) {
			boolean full = (array.length % 2) == 1;
			int offset = full ? 1 : 0;
			int first = full ? 0 : done - array.length / 2;
			for (int k = 0; offset + 2 * k + 1 < array.length; k++) {
				if (first + k >= 0 && first + k < span) {
					v[first + k] = array[offset + 2 * k];
					var[first + k] = array[offset + 2 * k + 1];
				}
			}
		} else {
			int first = (array.length == span) ? 0 : done - array.length;
			for (int k = 0; k < array.length; k++) {
				if (first + k >= 0 && first + k < span) {
					v[first + k] = array[k];
				}
			}
		}
		return new double[][] { v, var };
	}

	public Map<String, ACSerializable> getResult() {
		return result;
	}

	/**
	 * Reducer side: forecasts when the output is read.
	 */
	public void start() {
		if (result == null) {
			forecastValues();
		}
	}

	/**
	 * The results of the reducer, one map of forecasts.
	 */
	public Traversable<Map<String, ACSerializable>> getForecastResultIterable() {
		List<Map<String, ACSerializable>> results = new ArrayList<Map<String, ACSerializable>>(1);
		results.add(result);
		return AFUtils.toTraversable(results.iterator());
	}
}
