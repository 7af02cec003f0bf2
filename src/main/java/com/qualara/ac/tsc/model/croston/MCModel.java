package com.qualara.ac.tsc.model.croston;

import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.ObjectFunc;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSModel;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.es.WIESSmState;
import com.qualara.ac.tsc.spec.TSModelSpec;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A Croston model of intermittent demand: the nonzero demand sizes and the intervals between them
 * (the series less its minimum) are each smoothed, sizes with weight alpha and intervals with
 * beta (the same weight when they are tied), and the forecast combines the two levels as the
 * subclass says. The weights minimize the objective function of the settings over the one-step
 * forecasts of the span, on a grid of 0.01 steps; each level starts at its first value.
 */
public abstract class MCModel extends TSModel {
	private final MCSettings settings;
	private WIESSmState dsInitState;
	private WIESSmState tiInitState;
	private WIESSmState dsState;
	private WIESSmState tiState;
	private double minimum;

	public MCModel(MCSettings settings) {
		this.settings = settings;
		this.parms = new double[settings.isAlphaEqualBeta() ? 2 : 3];
		java.util.Arrays.fill(parms, MissingValue.getMissing());
	}

	/**
	 * The forecast from the smoothed demand size and interval after the demand at index.
	 */
	protected abstract double Predict(double[] parmVector, double[] demanSizePredict, double[] timeIntervalPredict,
			int index);

	public abstract MCSettings.CrostonType GetCrostonType();

	public boolean isAlphaEqualBeta() {
		return settings.isAlphaEqualBeta();
	}

	/**
	 * Smooths the sizes and intervals of the series with the weights and returns the one-step
	 * forecast of every point of the span (missing before the first demand); the states reached go
	 * to dsState and tiState when keep is set.
	 */
	private double[] smooth(double[] w, TSDataSeries y, TSSpan span, boolean keep) {
		double alpha = w[0];
		double beta = isAlphaEqualBeta() ? w[0] : w[1];
		boolean log = GetCrostonType() == MCSettings.CrostonType.log;
		List<Double> sizes = new ArrayList<Double>();
		List<Double> intervals = new ArrayList<Double>();
		double[] forecasts = new double[span.End()];
		java.util.Arrays.fill(forecasts, MissingValue.getMissing());
		double size = MissingValue.getMissing();
		double interval = MissingValue.getMissing();
		int sinceLast = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!sizes.isEmpty()) {
				forecasts[t] = Predict(w, new double[] { size }, new double[] { interval }, 0);
			}
			sinceLast++;
			double value = y.get(t) - minimum;
			if (MissingValue.isMissing(value) || value == 0.0) {
				continue;
			}
			if (sizes.isEmpty()) {
				size = value;
				interval = sinceLast;
				if (keep) {
					dsInitState = new WIESSmState(size, 0, 0, null, 0, null);
					tiInitState = new WIESSmState(interval, 0, 0, null, 0, null);
				}
			} else {
				size = log ? Math.exp(alpha * Math.log(value) + (1 - alpha) * Math.log(size))
						: alpha * value + (1 - alpha) * size;
				interval = beta * sinceLast + (1 - beta) * interval;
			}
			sizes.add(value);
			intervals.add((double) sinceLast);
			sinceLast = 0;
		}
		if (keep) {
			dsState = new WIESSmState(size, 0, 0, null, 0, null);
			tiState = new WIESSmState(interval, 0, 0, null, 0, null);
		}
		return forecasts;
	}

	@Override
	public void Estimate(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span, boolean computeSE,
			int[] degreesOfFreedom, CompStatus estStatus) {
		minimum = Double.MAX_VALUE;
		int demands = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!ySeries.IsMissing(t)) {
				minimum = Math.min(minimum, ySeries.get(t));
			}
		}
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!ySeries.IsMissing(t) && ySeries.get(t) != minimum) {
				demands++;
			}
		}
		if (demands < 2) {
			estStatus.Reset(CompStatus.RetCode.kRCYTooFew);
			return;
		}
		double[] actual = new double[span.End()];
		for (int t = 0; t < actual.length; t++) {
			actual[t] = t < span.Begin() ? MissingValue.getMissing() : ySeries.get(t) - minimum;
		}
		int k = isAlphaEqualBeta() ? 1 : 2;
		double[] best = null;
		double bestValue = Double.MAX_VALUE;
		for (int i = 1; i < 100; i++) {
			for (int j = 1; j < (k == 2 ? 100 : 2); j++) {
				double[] w = k == 2 ? new double[] { i / 100.0, j / 100.0 } : new double[] { i / 100.0 };
				double value = ObjectFunc.value(settings.getObjectFuncType(), actual, smooth(w, ySeries, span, false));
				if (!MissingValue.isMissing(value) && value < bestValue) {
					bestValue = value;
					best = w;
				}
			}
		}
		if (best == null) {
			estStatus.Reset(CompStatus.RetCode.kRCOptCompProb);
			return;
		}
		double[] fit = smooth(best, ySeries, span, true);
		double sse = 0.0;
		int n = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!MissingValue.isMissing(actual[t]) && !MissingValue.isMissing(fit[t])) {
				sse += (actual[t] - fit[t]) * (actual[t] - fit[t]);
				n++;
			}
		}
		parms = new double[k + 1];
		System.arraycopy(best, 0, parms, 0, k);
		parms[k] = n > k ? sse / (n - k) : sse / Math.max(n, 1);
		parmSE = new double[k];
		logLikelihood = GaussLogLikelihood(sse, n);
		degreesOfFreedom[0] = Math.max(n - k, 0);
		estStatus.Reset(CompStatus.RetCode.kRCOK);
	}

	@Override
	protected void Fit(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span, TSDataSeries fitted,
			TSDataSeries variance, CompStatus status) {
		double[] w = java.util.Arrays.copyOf(parms, parms.length - 1);
		double[] fit = smooth(w, ySeries, span, false);
		fitted.SetLength(span);
		variance.SetLength(span);
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!MissingValue.isMissing(fit[t])) {
				fitted.set(t, fit[t] + minimum);
				variance.set(t, parms[parms.length - 1]);
			}
		}
		double last = Predict(w, new double[] { dsState.Level() }, new double[] { tiState.Level() }, 0) + minimum;
		for (int h = 0; h < span.LeadTime(); h++) {
			fitted.set(span.End() + h, last);
			variance.set(span.End() + h, parms[parms.length - 1]);
		}
		status.Reset(CompStatus.RetCode.kRCOK);
	}

	/**
	 * The model without estimation results.
	 */
	public TSFModel toTSFModel() {
		return new MCTSFModel();
	}

	@Override
	public TSFModel toTSFModel(EstimationInfo estInfo) {
		TSModelSpec spec = new MCModelSpec(GetCrostonType(), com.qualara.ac.tsc.model.BFSharedConst.ESParmConstraint.kZeroOneStable);
		MCForecastState state = new MCForecastState((MCModelSpec) spec, parms.clone(), parmSE.clone(), dsState,
				dsInitState, tiState, tiInitState);
		return new MCTSFModel(estInfo, state);
	}
}
