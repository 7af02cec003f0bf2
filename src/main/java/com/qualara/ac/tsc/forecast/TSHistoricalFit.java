package com.qualara.ac.tsc.forecast;

import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * The fit of a model over its estimation span: one-step fitted values and their variances on the
 * transformed scale, the transformation, and the standardized noise residuals.
 */
public class TSHistoricalFit {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private TSSpan span = new TSSpan();
	private TSTransformSpec yTransformSpec = new TSTransformSpec();
	private int degreesOfFreedom;
	private TSDataSeries fitted = new TSDataSeries();
	private TSDataSeries variance = new TSDataSeries();
	private TSDataSeries noiseResiduals = new TSDataSeries();

	/**
	 * Keeps copies of the series given.
	 */
	public void reset(TSSpan span, TSTransformSpec yTransformSpec, int degreesOfFreedom, TSDataSeries fitted,
			TSDataSeries variance, TSDataSeries noiseResiduals) {
		this.span = span.clone();
		this.yTransformSpec = yTransformSpec;
		this.degreesOfFreedom = degreesOfFreedom;
		this.fitted = new TSDataSeries(fitted.toArray());
		this.variance = new TSDataSeries(variance.toArray());
		this.noiseResiduals = new TSDataSeries(noiseResiduals.toArray());
	}

	public TSSpan GetSpan() {
		return span;
	}

	public int GetDegreesOfFreedom() {
		return degreesOfFreedom;
	}

	public TSDataSeries GetNoiseResiduals() {
		return noiseResiduals;
	}

	/**
	 * The fitted values on the target's scale for the points 0 .. length-1 (missing where there
	 * is no fit).
	 */
	public double[] GetFittedValues(int length) {
		double[] result = new double[length];
		for (int t = 0; t < length; t++) {
			result[t] = yTransformSpec.Inverse(fitted.get(t));
		}
		return result;
	}

	/**
	 * The lower (upper when upper is true) limits of the fitted values at the confidence level,
	 * from the transformed scale.
	 */
	public double[] GetFitLimits(int length, double confidenceLevel, boolean upper) {
		double z = DistributionFunctions.idfStdNorm(0.5 + confidenceLevel / 2.0) * (upper ? 1 : -1);
		double[] result = new double[length];
		for (int t = 0; t < length; t++) {
			double f = fitted.get(t);
			double v = variance.get(t);
			result[t] = MissingValue.isMissing(f) || MissingValue.isMissing(v) ? MissingValue.getMissing()
					: yTransformSpec.Inverse(f + z * Math.sqrt(v));
		}
		return result;
	}

	/**
	 * The residuals on the target's scale (actual less fitted) for the points 0 .. length-1.
	 */
	public double[] GetResiduals(double[] actual) {
		double[] fit = GetFittedValues(actual.length);
		double[] result = new double[actual.length];
		for (int t = 0; t < actual.length; t++) {
			result[t] = MissingValue.isMissing(actual[t]) || MissingValue.isMissing(fit[t]) ? MissingValue.getMissing()
					: actual[t] - fit[t];
		}
		return result;
	}
}
