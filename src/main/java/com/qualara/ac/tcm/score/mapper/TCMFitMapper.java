package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;
import com.qualara.ac.tcm.score.model.ModelManager;
import com.qualara.ac.tcm.score.model.Predictor;
import com.qualara.ac.tcm.score.model.TCMScoreModel;
import com.qualara.ac.tcm.score.mr.TCMScoreSharedData;
import com.qualara.ac.tcm.score.output.ScoredSeriesRecordIterator;
import com.qualara.ac.tcm.score.parameter.TCMScoreSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.math.MissingValue;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Fits the models of the targets over their history: the fitted value at time point t is the
 * one-step prediction of the model from the data before t, from the fit start position (at least
 * the model lag) on; its variance is the mean squared error of the model. The forecasts of the
 * earlier forecast jobs (in the shared data) follow the fitted values in each target's scores.
 * A target whose model needs a predictor the data lacks gets status 4 and no scores.
 */
public class TCMFitMapper {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private TCMScoreSettings settings = null;
	private VarList inputVarList = null;
	private VarList outputVarList = null;
	private VarList builtModelVarList = null;
	private List<String> entryList = null;
	private ReadableContainer tcmxmlCon = null;
	private TCMScoreSharedData sharedData = null;
	private RecordChannel inputRecordChannel = null;
	private boolean selectedData = false;

	private ModelManager modelMgr = null;
	private Map<FieldID, double[]> history = null;
	private Map<FieldID, double[]> fitted = null;
	private Map<String, ACSerializable> status = new HashMap<String, ACSerializable>();

	/**
	 * Mapper of the fit job: the targets of its instruction, the shared data serialized.
	 */
	public TCMFitMapper(TCMScoreSettings settings, VarList inputVarList, VarList outputVarList,
			List<String> entryList, ReadableContainer tcmxmlCon, VarList builtModelVarList,
			DataInput sharedDataInput, RecordChannel inputRecordChannel) {
		this(settings, inputVarList, outputVarList, tcmxmlCon, builtModelVarList,
				TCMForecastMapper.readSharedData(sharedDataInput), inputRecordChannel);
		this.entryList = entryList;
		this.selectedData = false;
	}

	/**
	 * Reducer of a data parallel fit job: the targets of the shared data's keys, from the selected
	 * data of the map.
	 */
	public TCMFitMapper(TCMScoreSettings settings, VarList inputVarList, VarList outputVarList,
			ReadableContainer tcmxmlCon, VarList builtModelVarList, TCMScoreSharedData sharedData,
			RecordChannel inputRecordChannel) {
		this.settings = settings;
		this.inputVarList = inputVarList;
		this.outputVarList = outputVarList;
		this.tcmxmlCon = tcmxmlCon;
		this.builtModelVarList = builtModelVarList;
		this.sharedData = sharedData;
		this.inputRecordChannel = inputRecordChannel;
		this.entryList = TCMForecastMapper.keyTargets(sharedData);
		this.selectedData = true;
	}

	public void init() {
		modelMgr = new ModelManager(inputVarList, builtModelVarList, settings.getDimensionMetricFieldIndex());
		if (!entryList.isEmpty()) {
			modelMgr.getModels(tcmxmlCon, entryList, 0, entryList.size());
		}
		history = TCMForecastMapper.readSeries(settings, inputVarList, builtModelVarList, inputRecordChannel,
				selectedData, modelMgr);
	}

	/**
	 * Fits every target of the entries; the scores of each are its fitted values, with the fit
	 * intervals' degrees of freedom and variances when asked for, then its forecasts.
	 */
	public void doFit() {
		fitted = new HashMap<FieldID, double[]>();
		for (String entry : entryList) {
			FieldID fid = TCMScoreUtils.getFieldIDFromStr(entry);
			TCMScoreModel model = modelMgr.getTCMModel(fid);
			if (model == null) {
				continue;
			}
			double[] values = fit(model);
			status.put(entry, new StatusResult(fid, values == null ? 4 : 0));
			if (values == null) {
				continue;
			}
			int t = values.length;
			List<Double> score = new ArrayList<Double>();
			for (double v : values) {
				score.add(v);
			}
			if (settings.isFitInterval()) {
				score.add(model.getdF());
				double mse = TCMForecastMapper.mse(model);
				for (int i = 0; i < t; i++) {
					score.add(mse);
				}
			}
			if (settings.isForecast()) {
				double[] forecasts = (sharedData.getForecastedValues() != null)
						? sharedData.getForecastedValues().get(fid) : null;
				int length = settings.getForecastInterval() ? 2 * settings.getForecastSpan() + 1
						: settings.getForecastSpan();
				for (int i = 0; i < length; i++) {
					score.add((forecasts != null && i < forecasts.length) ? forecasts[i] : MissingValue.getMissing());
				}
			}
			double[] array = new double[score.size()];
			for (int i = 0; i < array.length; i++) {
				array[i] = score.get(i);
			}
			fitted.put(fid, array);
		}
	}

	/**
	 * The one-step predictions of the model over the history of its target, missing before the
	 * start position; null when a predictor lacks data.
	 */
	private double[] fit(TCMScoreModel model) {
		double[] target = history.get(model.getTargetName());
		if (target == null) {
			return null;
		}
		int t = target.length;
		double[] values = new double[t];
		Arrays.fill(values, MissingValue.getMissing());
		int start = Math.max(model.getMaxLag(), settings.getFitStartPosition());
		for (int i = start; i < t; i++) {
			double value = model.getIntercept();
			for (Predictor predictor : model.getPredictors()) {
				double[] data = history.get(predictor.getName());
				if (data == null || data.length < t) {
					return null;
				}
				int lag = predictor.getMaxLag();
				for (int j = 0; j < lag; j++) {
					value += TCMForecastMapper.beta(predictor, j) * data[i - lag + j];
				}
			}
			values[i] = value;
		}
		return values;
	}

	public Map<FieldID, double[]> getFittedVal() {
		return fitted;
	}

	public Map<String, ACSerializable> getResultStatus() {
		return status;
	}

	/**
	 * Reducer side: fits when the output is read.
	 */
	public void start() {
		if (fitted == null) {
			doFit();
		}
	}

	/**
	 * The output rows of the fitted targets (reducer side).
	 */
	public Traversable<Tuple2<FieldID, double[]>> getFitResultIterable() {
		List<Tuple2<FieldID, double[]>> rows = new ArrayList<Tuple2<FieldID, double[]>>();
		for (Map.Entry<FieldID, double[]> entry : fitted.entrySet()) {
			rows.addAll(ScoredSeriesRecordIterator.createScoredRows(settings, builtModelVarList, outputVarList,
					entry.getKey(), history.get(entry.getKey()), entry.getValue()));
		}
		return AFUtils.toTraversable(rows.iterator());
	}
}
