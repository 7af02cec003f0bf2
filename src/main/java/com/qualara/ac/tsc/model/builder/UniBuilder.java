package com.qualara.ac.tsc.model.builder;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.forecast.TSHistoricalFit;
import com.qualara.ac.tsc.i18n.Messages;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSAcf;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSModel;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.ac.tsc.model.arima.AMDiffNDelay;
import com.qualara.ac.tsc.model.arima.AMModel;
import com.qualara.ac.tsc.model.es.ESModel;
import com.qualara.ac.tsc.output.TrendSeasonType;
import com.qualara.ac.tsc.settings.ArimaSettings;
import com.qualara.ac.tsc.settings.ArimaVarParameter;
import com.qualara.ac.tsc.settings.ESSettings;
import com.qualara.ac.tsc.settings.ExhaustiveArimaType;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.settings.ModelSelectCriterion;
import com.qualara.ac.tsc.settings.Settings;
import com.qualara.ac.tsc.settings.TSModelType;
import com.qualara.ac.tsc.spec.AMModelSpec;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression;

/**
 * Builds the models of one series alone (no predictors), as the settings ask: one exponential
 * smoothing model, one ARIMA model, or the expert's choice among candidates.
 * <p>
 * The expert tries, as its model types say: exponential smoothing with no, additive and damped
 * trend, each without and (with a season length and enough data) with additive and, for positive
 * series, multiplicative seasonality; ARIMA with the differencing the data asks for and every p,
 * q up to 2 and P, Q up to 1; or the exhaustive ARIMA search over the settings' ranges. It keeps the model with the best criterion,
 * or the best maxOutputModels models less those an encompassing test finds covered by a better
 * one, weighted.
 */
public class UniBuilder {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private final Settings settings;
	private List<TSHistoricalFit> historicalFit = new ArrayList<TSHistoricalFit>();

	public UniBuilder(Settings settings) {
		this.settings = settings;
	}

	/**
	 * The fits of the models the last buildModel returned, in their order.
	 */
	public List<TSHistoricalFit> getHistoricalFit() {
		return historicalFit;
	}

	/**
	 * The models of the series; an ACException says why there are none.
	 */
	public TSFModel[] buildModel(double[] ySeries, FieldID fid) {
		historicalFit = new ArrayList<TSHistoricalFit>();
		TSDataSeries y = new TSDataSeries(ySeries);
		TSSpan span = new TSSpan(0, ySeries.length);
		TSTransformSpec transform = new TSTransformSpec(settings.getTransformationType(), 0, 0, 0);
		int season = settings.getSeasonLength() > 1 ? settings.getSeasonLength() : 0;
		List<TSModel> candidates = new ArrayList<TSModel>();
		if (settings instanceof ESSettings) {
			ESSettings es = (ESSettings) settings;
			TrendSeasonType[] types = es.getTargetTypes(fid);
			TrendSeasonType trend = types != null ? types[0] : es.getTrendType();
			TrendSeasonType seasonType = types != null ? types[1] : es.getSeasonType();
			candidates.add(new ESModel(ESModel.TypeOf(trend == null ? 'N' : trend.kind(),
					seasonType == null ? 'N' : seasonType.kind()), season, transform));
			return single(candidates.get(0), y, span, fid);
		}
		if (settings instanceof ArimaSettings) {
			ArimaSettings arima = (ArimaSettings) settings;
			ArimaVarParameter order = arima.getTargetOrder(fid);
			if (order == null) {
				order = new ArimaVarParameter();
			}
			AMModelSpec spec = new AMModelSpec(order.noSeasonal[0], order.noSeasonal[1], order.noSeasonal[2],
					order.seasonal[0], order.seasonal[1], order.seasonal[2], season, arima.isIncludeConst());
			spec.SetYTransformSpec(new TSTransformSpec(BFSharedConst.TSFunctionType.fromString(order.transformationType),
					0, 0, 0));
			return single(new AMModel(spec), y, span, fid);
		}
		return expert((ExpertSettings) settings, y, span, transform, fid);
	}

	/**
	 * One model, whose failure is the series' failure.
	 */
	private TSFModel[] single(TSModel model, TSDataSeries y, TSSpan span, FieldID fid) {
		CompStatus status = new CompStatus();
		TSFModel result = build(model, y, span, fid, status);
		if (result == null) {
			TSBUtils.CheckCompStatus(status);
			throw new ACException(Messages.EXP_NO_MODEL);
		}
		return new TSFModel[] { result };
	}

	/**
	 * Estimates the model, computes its statistics and historical fit; null (with the reason in
	 * status) when it fails.
	 */
	TSFModel build(TSModel model, TSDataSeries y, TSSpan span, FieldID fid, CompStatus status) {
		return build(model, y, new TSDataSeriesArray(), span, fid, status);
	}

	/**
	 * The model estimated again on the series (and predictors) given: its statistics and fit as a
	 * built model's; an ACException says why it failed.
	 */
	public TSFModel rebuildModel(TSModel model, double[] ySeries, TSDataSeriesArray xSeries, FieldID fid) {
		historicalFit = new ArrayList<TSHistoricalFit>();
		CompStatus status = new CompStatus();
		TSFModel result = build(model, new TSDataSeries(ySeries), xSeries, new TSSpan(0, ySeries.length), fid, status);
		if (result == null) {
			TSBUtils.CheckCompStatus(status);
			throw new ACException(Messages.EXP_NO_MODEL);
		}
		return result;
	}

	/**
	 * As above, with predictors.
	 */
	TSFModel build(TSModel model, TSDataSeries y, TSDataSeriesArray noX, TSSpan span, FieldID fid, CompStatus status) {
		int[] df = { 0 };
		model.Estimate(y, noX, span, true, df, status);
		if (status.IsError()) {
			return null;
		}
		EstimationInfo estInfo = new EstimationInfo(span, df[0]);
		estInfo.SetErrorVariance(model.GetErrorVariance());
		TSHistoricalFit fit = new TSHistoricalFit();
		try {
			TSBUtils.ComputeModelStats(model, y, noX, span, df[0], estInfo, fit, settings);
		} catch (ACException e) {
			status.Reset(CompStatus.RetCode.kRCOptCompProb);
			return null;
		}
		if (!noX.isEmpty()) {
			List<double[]> history = new ArrayList<double[]>();
			for (TSDataSeries x : noX) {
				history.add(x.toArray());
			}
			estInfo.setPredictorHistory(history);
		}
		TSFModel result = model.toTSFModel(estInfo);
		if (result.GetForecastState() == null) {
			status.assign(result.getStatus());
			if (!status.IsError()) {
				status.Reset(CompStatus.RetCode.kRCInitCompProb);
			}
			return null;
		}
		result.setTarget(fid.toString());
		historicalFit.add(fit);
		return result;
	}

	private TSFModel[] expert(ExpertSettings expert, TSDataSeries y, TSSpan span, TSTransformSpec transform,
			FieldID fid) {
		int n = y.NonMissingCount(span);
		if (n < 3) {
			throw new ACException(Messages.EXP_Y_TOO_FEW);
		}
		if (isConstant(y, span)) {
			throw new ACException(Messages.EXP_Y_CONSTANT);
		}
		int season = expert.isConsiderSeason() && expert.getSeasonLength() > 1 ? expert.getSeasonLength() : 0;
		List<TSModel> candidates = new ArrayList<TSModel>();
		for (TSModelType type : expert.getExpertModelTypeList()) {
			if (type == TSModelType.ES) {
				addESCandidates(candidates, y, span, season, transform);
			} else if (type == TSModelType.Arima) {
				addArimaCandidates(candidates, y, span, season, transform, expert);
			} else if (type == TSModelType.ExhaustiveArima) {
				addExhaustiveCandidates(candidates, season, transform, expert);
			}
		}
		List<TSFModel> models = new ArrayList<TSFModel>();
		List<TSHistoricalFit> fits = new ArrayList<TSHistoricalFit>();
		CompStatus lastStatus = new CompStatus();
		for (TSModel candidate : candidates) {
			CompStatus status = new CompStatus();
			int before = historicalFit.size();
			TSFModel model = build(candidate, y, span, fid, status);
			if (model == null || MissingValue.isMissing(criterion(expert, model))) {
				if (model != null) {
					historicalFit.remove(before);
				}
				lastStatus = status;
				continue;
			}
			models.add(model);
			fits.add(historicalFit.get(before));
		}
		if (models.isEmpty()) {
			TSBUtils.CheckCompStatus(lastStatus);
			throw new ACException(Messages.EXP_NO_MODEL);
		}
		Integer[] order = new Integer[models.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		final List<TSFModel> all = models;
		java.util.Arrays.sort(order, (a, b) -> Double.compare(criterion(expert, all.get(a)), criterion(expert, all.get(b))));
		int keep = Math.min(expert.getMaxOutputModels(), models.size());
		TSFModel[] best = new TSFModel[keep];
		List<TSHistoricalFit> bestFits = new ArrayList<TSHistoricalFit>(keep);
		for (int i = 0; i < keep; i++) {
			best[i] = models.get(order[i]);
		}
		if (keep > 1) {
			best = TSBUtils.encompassingTest(best, expert.getWeightType(), expert.getSignificantLevel());
		}
		for (TSFModel model : best) {
			bestFits.add(fits.get(models.indexOf(model)));
		}
		historicalFit = bestFits;
		return best;
	}

	private static double criterion(ExpertSettings expert, TSFModel model) {
		ModelSelectCriterion criterion = expert.getModelSelectCriterion();
		return criterion.value(model.GetGOFStat(criterion.getStatType()));
	}

	private static boolean isConstant(TSDataSeries y, TSSpan span) {
		double first = MissingValue.getMissing();
		for (int t = span.Begin(); t < span.End(); t++) {
			if (y.IsMissing(t)) {
				continue;
			}
			if (MissingValue.isMissing(first)) {
				first = y.get(t);
			} else if (y.get(t) != first) {
				return false;
			}
		}
		return true;
	}

	private static boolean positive(TSDataSeries y, TSSpan span) {
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!y.IsMissing(t) && !(y.get(t) > 0)) {
				return false;
			}
		}
		return true;
	}

	private static void addESCandidates(List<TSModel> candidates, TSDataSeries y, TSSpan span, int season,
			TSTransformSpec transform) {
		List<Character> seasons = new ArrayList<Character>();
		seasons.add('N');
		if (season > 1 && span.Length() >= 2 * season) {
			seasons.add('A');
			if (positive(y, span)) {
				seasons.add('M');
			}
		}
		for (char s : seasons) {
			for (char trend : new char[] { 'N', 'A', 'D' }) {
				candidates.add(new ESModel(ESModel.TypeOf(trend, s), season, transform));
			}
		}
	}

	/**
	 * ARIMA candidates: the differencing the data asks for (one seasonal difference when, with at
	 * least three cycles, the autocorrelation at the season length of the first differences is at
	 * least 0.4; then non-seasonal differences while an augmented Dickey-Fuller test does not
	 * reject a unit root at 5%, at most two), then every p, q up to 2 and P, Q up to 1; a constant
	 * (a drift) with at most one difference.
	 */
	private static void addArimaCandidates(List<TSModel> candidates, TSDataSeries y, TSSpan span, int season,
			TSTransformSpec transform, ExpertSettings expert) {
		double[] z = new double[span.End()];
		for (int t = 0; t < z.length; t++) {
			z[t] = t < span.Begin() ? MissingValue.getMissing() : transform.Transform(y.get(t));
		}
		int sd = 0;
		if (season > 1 && span.Length() >= 3 * season) {
			double[] acf = TSAcf.Acf(new TSDataSeries(new AMDiffNDelay(1, 0, 0, 0).Apply(z)), span, season);
			if (acf[season - 1] >= 0.4) {
				sd = 1;
				z = new AMDiffNDelay(0, 1, season, 0).Apply(z);
			}
		}
		int d = 0;
		while (d < 2 && unitRoot(z)) {
			z = new AMDiffNDelay(1, 0, 0, 0).Apply(z);
			d++;
		}
		int maxSeasonal = season > 1 ? 1 : 0;
		for (int p = 0; p <= 2; p++) {
			for (int q = 0; q <= 2; q++) {
				for (int sp = 0; sp <= maxSeasonal; sp++) {
					for (int sq = 0; sq <= maxSeasonal; sq++) {
						AMModelSpec spec = new AMModelSpec(p, d, q, sp, sd, sq, season,
								expert.isIncludeConst() && d + sd <= 1);
						spec.SetYTransformSpec(transform);
						candidates.add(new AMModel(spec));
					}
				}
			}
		}
	}

	/**
	 * Whether the augmented Dickey-Fuller regression of dz(t) on a constant, z(t-1) and dz(t-1)
	 * leaves z(t-1)'s coefficient within its 5% critical t-value (-2.89) of 0.
	 */
	private static boolean unitRoot(double[] z) {
		List<double[]> rows = new ArrayList<double[]>();
		List<Double> dz = new ArrayList<Double>();
		for (int t = 2; t < z.length; t++) {
			if (MissingValue.isMissing(z[t]) || MissingValue.isMissing(z[t - 1]) || MissingValue.isMissing(z[t - 2])) {
				continue;
			}
			rows.add(new double[] { z[t - 1], z[t - 1] - z[t - 2] });
			dz.add(z[t] - z[t - 1]);
		}
		if (rows.size() < 8) {
			return false;
		}
		OLSMultipleLinearRegression ols = new OLSMultipleLinearRegression();
		double[] target = new double[dz.size()];
		for (int i = 0; i < target.length; i++) {
			target[i] = dz.get(i);
		}
		try {
			ols.newSampleData(target, rows.toArray(new double[rows.size()][]));
			double b = ols.estimateRegressionParameters()[1];
			double se = ols.estimateRegressionParametersStandardErrors()[1];
			return !(se > 0) || b / se > -2.89;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Every model within the individual ranges (and, for LagSum, with p + q + P + Q at most sumT1
	 * and d + D at most sumT2); a task of a task-parallel search builds its range of them.
	 */
	private void addExhaustiveCandidates(List<TSModel> candidates, int season, TSTransformSpec transform,
			ExpertSettings expert) {
		int[] lo = expert.getMinIndividual();
		int[] hi = expert.getMaxIndividual();
		int[] dlo = expert.getMinDiff();
		int[] dhi = expert.getMaxDiff();
		boolean sums = expert.getSearchType() == ExhaustiveArimaType.LagSum;
		int maxSeasonal = season > 1 ? 1 : 0;
		int index = 0;
		int[] range = settings.getModBudRange();
		for (int d = dlo[0]; d <= dhi[0]; d++) {
			for (int sd = dlo[1]; sd <= Math.min(dhi[1], maxSeasonal * dhi[1]); sd++) {
				if (sums && d + sd > expert.getSumT2()) {
					continue;
				}
				for (int p = lo[0]; p <= hi[0]; p++) {
					for (int q = lo[1]; q <= hi[1]; q++) {
						for (int sp = lo[2]; sp <= hi[2] * maxSeasonal; sp++) {
							for (int sq = lo[3]; sq <= hi[3] * maxSeasonal; sq++) {
								if (sums && p + q + sp + sq > expert.getSumT1()) {
									continue;
								}
								if (range == null || (index >= range[0] && index <= range[1])) {
									AMModelSpec spec = new AMModelSpec(p, d, q, sp, sd, sq, season,
											expert.isIncludeConst() && d + sd == 0);
									spec.SetYTransformSpec(transform);
									candidates.add(new AMModel(spec));
								}
								index++;
							}
						}
					}
				}
			}
		}
	}
}
