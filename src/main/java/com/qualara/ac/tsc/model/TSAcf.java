package com.qualara.ac.tsc.model;

import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * Autocorrelations of a series and the Ljung-Box test on them.
 */
public class TSAcf {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * The autocorrelations at lags 1..maxLag of the present values of the span (missing values
	 * count as the mean). Lags the series is too short for are missing.
	 */
	public static double[] Acf(TSDataSeries series, TSSpan span, int maxLag) {
		double[] acf = new double[maxLag];
		double mean = 0.0;
		int n = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!series.IsMissing(t)) {
				mean += series.get(t);
				n++;
			}
		}
		if (n == 0) {
			java.util.Arrays.fill(acf, MissingValue.getMissing());
			return acf;
		}
		mean /= n;
		double c0 = 0.0;
		for (int t = span.Begin(); t < span.End(); t++) {
			if (!series.IsMissing(t)) {
				double d = series.get(t) - mean;
				c0 += d * d;
			}
		}
		for (int k = 1; k <= maxLag; k++) {
			if (k >= n || c0 == 0.0) {
				acf[k - 1] = MissingValue.getMissing();
				continue;
			}
			double ck = 0.0;
			for (int t = span.Begin() + k; t < span.End(); t++) {
				if (!series.IsMissing(t) && !series.IsMissing(t - k)) {
					ck += (series.get(t) - mean) * (series.get(t - k) - mean);
				}
			}
			acf[k - 1] = ck / c0;
		}
		return acf;
	}

	/**
	 * The partial autocorrelations from the autocorrelations (Durbin-Levinson).
	 */
	public static double[] Pacf(double[] acf) {
		int m = acf.length;
		double[] pacf = new double[m];
		double[] phi = new double[m + 1];
		double[] prev = new double[m + 1];
		for (int k = 1; k <= m; k++) {
			if (MissingValue.isMissing(acf[k - 1])) {
				for (int j = k; j <= m; j++) {
					pacf[j - 1] = MissingValue.getMissing();
				}
				break;
			}
			double num = acf[k - 1];
			double den = 1.0;
			for (int j = 1; j < k; j++) {
				num -= prev[j] * acf[k - j - 1];
				den -= prev[j] * acf[j - 1];
			}
			double pkk = den == 0.0 ? 0.0 : num / den;
			phi[k] = pkk;
			for (int j = 1; j < k; j++) {
				phi[j] = prev[j] - pkk * prev[k - j];
			}
			System.arraycopy(phi, 0, prev, 0, k + 1);
			pacf[k - 1] = pkk;
		}
		return pacf;
	}

	/**
	 * The Ljung-Box statistic of the series over the span with up to desiredK lags (fewer when the
	 * series is short), its degrees of freedom (lags less the model's parameter count) and p-value.
	 * Returns the number of lags used.
	 */
	public static int LjungBox(TSDataSeries series, TSSpan span, int parmCount, int desiredK, int[] degreesOfFreedom,
			double[] theStat, double[] pValue) {
		int n = series.NonMissingCount(span);
		int k = Math.min(desiredK, n / 4);
		if (k <= 0) {
			degreesOfFreedom[0] = 0;
			theStat[0] = MissingValue.getMissing();
			pValue[0] = MissingValue.getMissing();
			return 0;
		}
		double[] acf = Acf(series, span, k);
		double q = 0.0;
		for (int j = 1; j <= k; j++) {
			if (!MissingValue.isMissing(acf[j - 1])) {
				q += acf[j - 1] * acf[j - 1] / (n - j);
			}
		}
		q *= n * (n + 2.0);
		int df = k - parmCount;
		degreesOfFreedom[0] = df;
		theStat[0] = q;
		pValue[0] = df > 0 ? 1.0 - DistributionFunctions.cdfChi(q, df) : MissingValue.getMissing();
		return k;
	}
}
