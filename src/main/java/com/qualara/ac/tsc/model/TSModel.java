package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.math.MissingValue;

/**
 * A univariate time-series model being estimated: its parameters (the error variance last), the
 * transformation of its target and the one-step fit that the statistics and forecasts come from.
 * Fitted values and variances are on the transformed scale until BackTransform.
 */
public abstract class TSModel {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/** Estimated parameters followed by the error variance. */
	protected double[] parms = new double[] { MissingValue.getMissing() };
	/** Standard errors of the estimated parameters. */
	protected double[] parmSE = new double[0];
	protected TSTransformSpec yTransformSpec = new TSTransformSpec();
	protected int seasonLength;
	/** Log-likelihood of the last estimation. */
	protected double logLikelihood = MissingValue.getMissing();

	/**
	 * Estimates the parameters on the span of ySeries and sets the error variance and the
	 * residual degrees of freedom; problems go to estStatus.
	 */
	public abstract void Estimate(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span,
			boolean computeSE, int[] degreesOfFreedom, CompStatus estStatus);

	/**
	 * One-step fitted values (transformed scale) over the span and forecasts of its lead time,
	 * with their variances.
	 */
	protected abstract void Fit(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span,
			TSDataSeries fitted, TSDataSeries variance, CompStatus status);

	/**
	 * The model with its forecast state after the estimation span, or without one.
	 */
	public abstract TSFModel toTSFModel(EstimationInfo estInfo);

	/**
	 * The number of estimated parameters, the error variance not counted.
	 */
	public int ParmCount() {
		return parms.length - 1;
	}

	/**
	 * The error variance of the estimation.
	 */
	public double GetErrorVariance() {
		return parms[parms.length - 1];
	}

	/**
	 * The parameters that count against the Ljung-Box degrees of freedom.
	 */
	public int ParmCountLB() {
		return ParmCount();
	}

	/**
	 * Parameter i; index ParmCount() is the error variance.
	 */
	public double GetParm(int i) {
		return parms[i];
	}

	public void GetParmAll(VADouble result, boolean incVariance) {
		int n = incVariance ? parms.length : parms.length - 1;
		result.resize(n);
		for (int i = 0; i < n; i++) {
			result.set(i, parms[i]);
		}
	}

	public void GetParmSEAll(VADouble result, boolean incVariance) {
		int n = ParmCount() + (incVariance ? 1 : 0);
		result.resize(n);
		result.fill(MissingValue.getMissing());
		for (int i = 0; i < n && i < parmSE.length; i++) {
			result.set(i, parmSE[i]);
		}
	}

	public int SeasonLength() {
		return seasonLength;
	}

	/**
	 * The function the target is transformed with.
	 */
	public TSTransformSpec GetYTransformSpec() {
		return new TSTransformSpec(yTransformSpec.GetFunctionType(), 0, 0, 0);
	}

	/**
	 * The function and the differencing of the target.
	 */
	public TSTransformSpec GetFullYTransformSpec() {
		return yTransformSpec;
	}

	/**
	 * Model-specific goodness of fit: the log-likelihood.
	 */
	public double[] GetGOFStats() {
		return new double[] { logLikelihood };
	}

	/**
	 * The fitted values of the span (and its lead time) with their variances; the series grow to
	 * hold them. piFitted, one fit per predictor, is left alone by models without predictors.
	 */
	public void Forecast(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span, TSDataSeries fitted,
			TSDataSeriesArray piFitted, TSDataSeries predVariance, CompStatus status) {
		Fit(ySeries, xSeriesArray, span, fitted, predVariance, status);
	}

	/**
	 * Standardized one-step residuals (transformed scale) and their variances over the span.
	 */
	public void GetModelResiduals(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span,
			TSDataSeries residuals, TSDataSeries variance, CompStatus status) {
		TSDataSeries fitted = new TSDataSeries();
		TSSpan fitSpan = new TSSpan(span.Begin(), span.Length(), 0);
		Fit(ySeries, xSeriesArray, fitSpan, fitted, variance, status);
		if (status.IsError()) {
			return;
		}
		residuals.SetLength(fitSpan);
		for (int t = span.Begin(); t < span.End(); t++) {
			double z = yTransformSpec.Transform(ySeries.get(t));
			if (MissingValue.isMissing(z) || fitted.IsMissing(t) || variance.IsMissing(t) || variance.get(t) <= 0) {
				residuals.SetMissing(t);
			} else {
				residuals.set(t, (z - fitted.get(t)) / Math.sqrt(variance.get(t)));
			}
		}
	}

	/**
	 * Turns fitted values (and variances, by the delta method) of the span and its lead time back
	 * to the scale of the target.
	 */
	public void BackTransform(TSDataSeries fitted, TSDataSeries variance, TSSpan span) {
		BackTransform(yTransformSpec, fitted, variance, span);
	}

	public static void BackTransform(TSTransformSpec spec, TSDataSeries fitted, TSDataSeries variance, TSSpan span) {
		int end = Math.min(span.End() + span.LeadTime(), fitted.Length());
		for (int t = span.Begin(); t < end; t++) {
			if (fitted.IsMissing(t)) {
				continue;
			}
			double z = fitted.get(t);
			double y = spec.Inverse(z);
			if (variance != null && !variance.IsMissing(t)) {
				double derivative = spec.GetFunctionType() == BFSharedConst.TSFunctionType.kLog ? y
						: spec.GetFunctionType() == BFSharedConst.TSFunctionType.kSqrt ? 2 * z : 1.0;
				variance.set(t, variance.get(t) * derivative * derivative);
			}
			fitted.set(t, y);
		}
	}

	/**
	 * The Gaussian log-likelihood of n errors with sum of squares sse.
	 */
	protected static double GaussLogLikelihood(double sse, int n) {
		if (n <= 0 || sse <= 0) {
			return MissingValue.getMissing();
		}
		return -0.5 * n * (Math.log(2 * Math.PI * sse / n) + 1.0);
	}
}
