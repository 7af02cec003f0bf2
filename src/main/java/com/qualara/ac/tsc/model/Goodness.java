package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.math.MissingValue;

/**
 * Goodness-of-fit statistics of a model's one-step fitted values.
 */
public class Goodness {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * Stores, in this order: MSE, RMSE, MAPE, MAE, MaxAPE, MaxAE, R-squared, normalized BIC, RMSPE
	 * (root mean squared percentage error), AIC and BIC, over the points of the span where both the
	 * value and its fit are present. Percentage errors skip zero values. The mean square is the sum
	 * of squared errors over the number of points; AIC and BIC are n ln(MSE) + 2k and n ln(MSE) +
	 * k ln(n), the normalized BIC ln(MSE) + k ln(n) / n, with k parameters.
	 */
	public static void RawGoodnessOfFit(TSDataSeries ySeries, TSDataSeries fittedValues, int parmCount, TSSpan span,
			VADouble rawGOF) {
		rawGOF.resize(11);
		rawGOF.fill(MissingValue.getMissing());
		double sse = 0.0, sae = 0.0, sape = 0.0, sspe = 0.0, maxAE = 0.0, maxAPE = 0.0, sum = 0.0, sumSq = 0.0;
		int n = 0, np = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (ySeries.IsMissing(t) || fittedValues.IsMissing(t)) {
				continue;
			}
			double y = ySeries.get(t);
			double e = y - fittedValues.get(t);
			n++;
			sse += e * e;
			sae += Math.abs(e);
			maxAE = Math.max(maxAE, Math.abs(e));
			sum += y;
			sumSq += y * y;
			if (y != 0.0) {
				double pe = 100.0 * e / y;
				np++;
				sape += Math.abs(pe);
				sspe += pe * pe;
				maxAPE = Math.max(maxAPE, Math.abs(pe));
			}
		}
		if (n == 0) {
			return;
		}
		double mse = sse / n;
		rawGOF.set(0, mse);
		rawGOF.set(1, Math.sqrt(mse));
		rawGOF.set(2, np > 0 ? sape / np : MissingValue.getMissing());
		rawGOF.set(3, sae / n);
		rawGOF.set(4, np > 0 ? maxAPE : MissingValue.getMissing());
		rawGOF.set(5, maxAE);
		double sst = sumSq - sum * sum / n;
		rawGOF.set(6, sst > 0 ? 1.0 - sse / sst : MissingValue.getMissing());
		double logMse = mse > 0 ? Math.log(mse) : MissingValue.getMissing();
		rawGOF.set(7, logMse + parmCount * Math.log(n) / n);
		rawGOF.set(8, np > 0 ? Math.sqrt(sspe / np) : MissingValue.getMissing());
		rawGOF.set(9, n * logMse + 2.0 * parmCount);
		rawGOF.set(10, n * logMse + parmCount * Math.log(n));
	}

	/**
	 * R-squared of the transformed fit against the mean model of the series differenced as the
	 * transform spec says (first differences when it names none and the season, else seasonal
	 * ones when a season length is given with a seasonal difference). Returns false, leaving sRSq
	 * alone, when the spec names no differencing: the stationary R-squared is then the ordinary one.
	 */
	public static boolean StationaryRSq(TSDataSeries ySeries, TSDataSeries fittedValues, TSTransformSpec fullSpec,
			int seasonLength, TSSpan span, double[] sRSq) {
		int d = fullSpec.GetNonSeasonalDiff();
		int sd = seasonLength > 1 ? fullSpec.GetSeasonalDiff() : 0;
		if (d == 0 && sd == 0) {
			return false;
		}
		int len = ySeries.Length();
		double[] z = new double[len];
		for (int t = 0; t < len; t++) {
			z[t] = fullSpec.Transform(ySeries.get(t));
		}
		for (int i = 0; i < d; i++) {
			z = difference(z, 1);
		}
		for (int i = 0; i < sd; i++) {
			z = difference(z, seasonLength);
		}
		double sum = 0.0, sumSq = 0.0, sse = 0.0;
		int n = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (MissingValue.isMissing(z[t]) || fittedValues.IsMissing(t) || ySeries.IsMissing(t)) {
				continue;
			}
			double e = fullSpec.Transform(ySeries.get(t)) - fittedValues.get(t);
			sse += e * e;
			sum += z[t];
			sumSq += z[t] * z[t];
			n++;
		}
		if (n == 0) {
			return false;
		}
		double sst = sumSq - sum * sum / n;
		sRSq[0] = sst > 0 ? 1.0 - sse / sst : MissingValue.getMissing();
		return true;
	}

	private static double[] difference(double[] z, int lag) {
		double[] result = new double[z.length];
		for (int t = 0; t < z.length; t++) {
			result[t] = t < lag || MissingValue.isMissing(z[t]) || MissingValue.isMissing(z[t - lag])
					? MissingValue.getMissing() : z[t] - z[t - lag];
		}
		return result;
	}
}
