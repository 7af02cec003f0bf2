package com.qualara.ac.tsc.model.builder;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.ARMAForecastState;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.ac.tsc.model.arima.AMModel;
import com.qualara.ac.tsc.model.data.TimeSeriesData;
import com.qualara.ac.tsc.settings.ArimaSettings;
import com.qualara.ac.tsc.settings.ArimaVarParameter;
import com.qualara.ac.tsc.settings.ComplexField;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.ModelSelectCriterion;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.ac.tsc.settings.TSModelType;
import com.qualara.ac.tsc.spec.AMModelSpec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Builds the models of a target with predictors: ARIMA with a transfer function per predictor.
 * <p>
 * For ARIMA settings the target's orders and each predictor's transfer-function orders are those
 * set (a predictor without them enters with lag 0, differenced like the target). The expert takes
 * the ARIMA noise model the univariate expert would choose among ARIMA models, adds every candidate
 * predictor with lag 0, and drops, one at a time, the least significant unforced predictor whose
 * coefficient is within two standard errors of 0; the result competes by the criterion with the
 * univariate expert's choice. Predictors need their own models to be forecast: the expert's
 * exponential smoothing model of each is built when asked and kept in the map given.
 */
public class MultiBuilder {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final Settings settings;
	private final Map<FieldID, TSFModel> predictorModels;
	private final UniBuilder uniBuilder;
	private final UniBuilder predictorBuilder;
	private List<TSHistoricalFit> historicalFit = new ArrayList<TSHistoricalFit>();
	private List<FieldID> predictors = new ArrayList<FieldID>();
	private List<String> seriesTypes = new ArrayList<String>();
	private double[] ySeries;

	public MultiBuilder(Settings settings, Map<FieldID, TSFModel> predictorModels) {
		this.settings = settings;
		this.predictorModels = predictorModels;
		this.uniBuilder = new UniBuilder(settings);
		ExpertSettings es = new ExpertSettings();
		es.setExpertModelTypeList(Arrays.asList(TSModelType.ES));
		es.setPeriod(settings.getPeriod());
		es.setSeasons(settings.getSeasons());
		es.setTransformationType(settings.getTransformationType());
		this.predictorBuilder = new UniBuilder(es);
	}

	public List<TSHistoricalFit> getHistoricalFit() {
		return historicalFit;
	}

	/**
	 * The predictors of the models last built, in their order.
	 */
	public List<FieldID> getPredictors() {
		return predictors;
	}

	/**
	 * "event" or "series" for each predictor: events are not forecast.
	 */
	public List<String> getSeriesTypes() {
		return seriesTypes;
	}

	public double[] getYSeries() {
		return ySeries;
	}

	/**
	 * The models of the field's target from the series in allData; with buildPredictorModels the
	 * predictors that are series get models of their own. predictorIsAll makes every other series
	 * a candidate.
	 */
	public TSFModel[] buildModel(Map<FieldID, TimeSeriesData> allData, ComplexField field,
			boolean buildPredictorModels, boolean predictorIsAll) {
		FieldID target = field.getTarget();
		TimeSeriesData targetData = allData.get(target);
		if (targetData == null) {
			throw new ACException(Messages.SERIES_NOT_FIND_IN_DATA);
		}
		ySeries = targetData.getData();
		List<FieldID> candidates = new ArrayList<FieldID>();
		if (predictorIsAll) {
			for (FieldID one : allData.keySet()) {
				if (!one.equals(target) && !field.getExcludedPredictors().contains(one)) {
					candidates.add(one);
				}
			}
		}
		for (FieldID one : field.getPredictors()) {
			if (!candidates.contains(one) && allData.containsKey(one)) {
				candidates.add(one);
			}
		}
		for (FieldID one : field.getForcedPredictors()) {
			if (!candidates.contains(one) && allData.containsKey(one)) {
				candidates.add(one);
			}
		}
		TSDataSeries y = new TSDataSeries(ySeries);
		TSSpan span = new TSSpan(0, ySeries.length);
		TSFModel[] models;
		if (settings instanceof ArimaSettings) {
			models = new TSFModel[] { arima((ArimaSettings) settings, field, candidates, allData, y, span) };
		} else if (settings instanceof ExpertSettings) {
			models = expert((ExpertSettings) settings, field, candidates, allData, y, span);
		} else {
			predictors = new ArrayList<FieldID>();
			models = uniBuilder.buildModel(ySeries, target);
			historicalFit = uniBuilder.getHistoricalFit();
		}
		seriesTypes = new ArrayList<String>();
		for (FieldID one : predictors) {
			seriesTypes.add(field.getEventPredictors().contains(one) ? "event" : "series");
			if (buildPredictorModels && !field.getEventPredictors().contains(one) && !predictorModels.containsKey(one)) {
				try {
					predictorModels.put(one, predictorBuilder.buildModel(allData.get(one).getData(), one)[0]);
				} catch (ACException e) {
					// a predictor that cannot be modelled is forecast as 0
				}
			}
		}
		return models;
	}

	private TSFModel arima(ArimaSettings arima, ComplexField field, List<FieldID> candidates,
			Map<FieldID, TimeSeriesData> allData, TSDataSeries y, TSSpan span) {
		ArimaVarParameter order = arima.getTargetOrder(field.getTarget());
		if (order == null) {
			order = new ArimaVarParameter();
		}
		int season = arima.getSeasonLength() > 1 ? arima.getSeasonLength() : 0;
		AMModelSpec spec = new AMModelSpec(order.noSeasonal[0], order.noSeasonal[1], order.noSeasonal[2],
				order.seasonal[0], order.seasonal[1], order.seasonal[2], season, arima.isIncludeConst());
		spec.SetYTransformSpec(new TSTransformSpec(BFSharedConst.TSFunctionType.fromString(order.transformationType), 0,
				0, 0));
		for (FieldID one : candidates) {
			ArimaVarParameter tf = arima.getTFOrder(field.getTarget(), one);
			spec.AddXSpec(tf == null ? new AMModelSpec.XSpec(one.toString(), 0, 0, 0, order.noSeasonal[1],
					order.seasonal[1], BFSharedConst.TSFunctionType.kNone) : new AMModelSpec.XSpec(one.toString(),
					tf.noSeasonal[0], tf.noSeasonal[2], tf.delay, tf.noSeasonal[1], tf.seasonal[1],
					BFSharedConst.TSFunctionType.fromString(tf.transformationType)));
		}
		TSFModel model = fit(spec, candidates, allData, y, span, field.getTarget());
		predictors = candidates;
		historicalFit = new ArrayList<TSHistoricalFit>(uniBuilder.getHistoricalFit());
		return model;
	}

	/**
	 * Fits the ARIMA model with the predictors; the fit goes to the univariate builder's list.
	 */
	private TSFModel fit(AMModelSpec spec, List<FieldID> xs, Map<FieldID, TimeSeriesData> allData, TSDataSeries y,
			TSSpan span, FieldID target) {
		TSDataSeriesArray x = new TSDataSeriesArray();
		for (FieldID one : xs) {
			x.add(new TSDataSeries(allData.get(one).getData()));
		}
		uniBuilder.getHistoricalFit().clear();
		CompStatus status = new CompStatus();
		TSFModel model = uniBuilder.build(new AMModel(spec), y, x, span, target, status);
		if (model == null) {
			TSBUtils.CheckCompStatus(status);
			throw new ACException(Messages.EXP_NO_MODEL);
		}
		return model;
	}

	private TSFModel[] expert(ExpertSettings expert, ComplexField field, List<FieldID> candidates,
			Map<FieldID, TimeSeriesData> allData, TSDataSeries y, TSSpan span) {
		TSFModel[] univariate = uniBuilder.buildModel(ySeries, field.getTarget());
		List<TSHistoricalFit> univariateFits = new ArrayList<TSHistoricalFit>(uniBuilder.getHistoricalFit());
		predictors = new ArrayList<FieldID>();
		historicalFit = univariateFits;
		if (candidates.isEmpty() || !expert.getExpertModelTypeList().contains(TSModelType.Arima)) {
			return univariate;
		}
		List<TSModelType> types = expert.getExpertModelTypeList();
		expert.setExpertModelTypeList(Arrays.asList(TSModelType.Arima));
		AMModelSpec noise;
		try {
			TSFModel best = uniBuilder.buildModel(ySeries, field.getTarget())[0];
			noise = (AMModelSpec) best.GetForecastState().GetModelSpec();
		} finally {
			expert.setExpertModelTypeList(types);
		}
		List<FieldID> kept = new ArrayList<FieldID>(candidates);
		TSFModel model = null;
		TSHistoricalFit fit = null;
		while (!kept.isEmpty()) {
			int[] o = noise.GetOrders();
			AMModelSpec spec = new AMModelSpec(o[0], o[1], o[2], o[3], o[4], o[5], noise.GetSeasonLength(),
					noise.HasConstant());
			spec.SetYTransformSpec(noise.GetYTransformSpec());
			for (FieldID one : kept) {
				spec.AddXSpec(new AMModelSpec.XSpec(one.toString(), 0, 0, 0, o[1], o[4], BFSharedConst.TSFunctionType.kNone));
			}
			try {
				model = fit(spec, kept, allData, y, span, field.getTarget());
				fit = uniBuilder.getHistoricalFit().get(0);
			} catch (ACException e) {
				model = null;
				break;
			}
			int weakest = weakestPredictor(model, spec, kept, field.getForcedPredictors());
			if (weakest < 0) {
				break;
			}
			kept.remove(weakest);
			model = null;
		}
		ModelSelectCriterion criterion = expert.getModelSelectCriterion();
		if (model == null || criterion.value(model.GetGOFStat(criterion.getStatType())) >= criterion
				.value(univariate[0].GetGOFStat(criterion.getStatType()))) {
			return univariate;
		}
		predictors = kept;
		historicalFit = new ArrayList<TSHistoricalFit>();
		historicalFit.add(fit);
		return new TSFModel[] { model };
	}

	/**
	 * The index of the unforced predictor with the smallest |estimate / standard error| below 2,
	 * or -1 when every predictor is significant or forced.
	 */
	private static int weakestPredictor(TSFModel model, AMModelSpec spec, List<FieldID> kept, List<FieldID> forced) {
		ARMAForecastState state = (ARMAForecastState) model.GetForecastState();
		double[] v = state.GetParmVector();
		double[] se = state.GetParmSEVector();
		AMModel am = new AMModel(spec, v);
		int weakest = -1;
		double smallest = 2.0;
		for (int i = 0; i < kept.size(); i++) {
			if (forced.contains(kept.get(i))) {
				continue;
			}
			int k = am.TFParmStart(i);
			double t = se != null && k < se.length && se[k] > 0 ? Math.abs(v[k] / se[k]) : 0.0;
			if (t < smallest) {
				smallest = t;
				weakest = i;
			}
		}
		return weakest;
	}
}
