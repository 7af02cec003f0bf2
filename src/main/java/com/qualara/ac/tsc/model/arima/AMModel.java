package com.qualara.ac.tsc.model.arima;

import com.qualara.ac.acbase.collections.VADouble;
import com.qualara.ac.tsc.forecast.ARMAForecastState;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.MakeForecastState;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.DSymMat;
import com.qualara.ac.tsc.model.ParmFit;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSModel;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.ac.tsc.spec.AMModelSpec;
import com.qualara.math.MissingValue;

import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;

/**
 * An ARIMA model with transfer functions. With z the transformed target and w = (1 - B)^d (1 -
 * B^s)^D z, and x' each predictor transformed and differenced the same way by its own orders:
 * w(t) = mu + v1(t) + ... + N(t), where v(t) = (w0 + w1 B + ...) B^b x'(t) + (d1 B + ...) v(t)
 * is a predictor's transfer function and the noise N follows phi(B) PHI(B^s) N(t) = theta(B)
 * THETA(B^s) a(t), each factor written 1 - c1 B - c2 B^2 - .... The parameters are estimated by
 * conditional least squares: the innovations a(t) start at zero before the first point with all
 * the AR lags known, and their sum of squares is minimized. The error variance is that sum over
 * the number of innovations less the number of parameters.
 */
public class AMModel extends TSModel {

	private AMModelSpec spec = new AMModelSpec();
	private TSSpan estimationSpan;
	private TSDataSeries estY;
	private TSDataSeriesArray estX;

	public AMModel() {
	}

	public AMModel(AMModelSpec spec) {
		this.spec = spec;
		this.seasonLength = spec.GetSeasonLength();
		int[] o = spec.GetOrders();
		this.yTransformSpec = new TSTransformSpec(spec.GetYTransformSpec().GetFunctionType(), o[1], o[4], 0);
		this.parms = new double[spec.ParmCount(true)];
	}

	/**
	 * A model with known parameters (the error variance last).
	 */
	public AMModel(AMModelSpec spec, double[] parmVector) {
		this(spec);
		System.arraycopy(parmVector, 0, parms, 0, Math.min(parmVector.length, parms.length));
	}

	public AMModelSpec GetSpec() {
		return spec;
	}

	public int XSeriesCount() {
		return spec.GetXSpecs().size();
	}

	/**
	 * The differencing of the target.
	 */
	public AMDiffNDelay getYDiff() {
		int[] o = spec.GetOrders();
		return new AMDiffNDelay(o[1], o[4], spec.GetSeasonLength(), 0);
	}

	/**
	 * The coefficients of the differencing polynomial of a predictor (1 alone without).
	 */
	public double[] GetOneTFDiffCoffs(int xIndex) {
		AMModelSpec.XSpec x = spec.GetXSpecs().get(xIndex);
		AMPolyLag poly = new AMDiffNDelay(x.nonSeasonalDiff, x.seasonalDiff, spec.GetSeasonLength(), 0).GetDiffPoly();
		return poly == null ? new double[] { 1.0 } : poly.GetCoeffs();
	}

	@Override
	public int ParmCountLB() {
		int[] o = spec.GetOrders();
		return o[0] + o[2] + o[3] + o[5];
	}

	/** Index of the first AR coefficient in the parameter vector. */
	private int arStart() {
		return spec.HasConstant() ? 1 : 0;
	}

	private double[] slice(double[] v, int from, int count) {
		double[] result = new double[count];
		System.arraycopy(v, from, result, 0, count);
		return result;
	}

	/**
	 * The AR polynomial phi(B) PHI(B^s) of the parameters.
	 */
	public AMPolyLag ARPoly(double[] v) {
		int[] o = spec.GetOrders();
		int s = Math.max(spec.GetSeasonLength(), 1);
		int k = arStart();
		return AMPolyLag.Factor(slice(v, k, o[0]), 1).Multiply(AMPolyLag.Factor(slice(v, k + o[0], o[3]), s));
	}

	/**
	 * The MA polynomial theta(B) THETA(B^s) of the parameters.
	 */
	public AMPolyLag MAPoly(double[] v) {
		int[] o = spec.GetOrders();
		int s = Math.max(spec.GetSeasonLength(), 1);
		int k = arStart() + o[0] + o[3];
		return AMPolyLag.Factor(slice(v, k, o[2]), 1).Multiply(AMPolyLag.Factor(slice(v, k + o[2], o[5]), s));
	}

	/**
	 * Where a predictor's numerator coefficients start in the parameter vector.
	 */
	public int TFParmStart(int xIndex) {
		return tfStart(xIndex);
	}

	private int tfStart(int xIndex) {
		int[] o = spec.GetOrders();
		int k = arStart() + o[0] + o[3] + o[2] + o[5];
		for (int i = 0; i < xIndex; i++) {
			AMModelSpec.XSpec x = spec.GetXSpecs().get(i);
			k += x.numerator + 1 + x.denominator;
		}
		return k;
	}

	/**
	 * Stationary AR and invertible MA polynomials: all roots outside the unit circle.
	 */
	public boolean ParmsAdmissible(double[] v) {
		if (v == null || v.length < spec.ParmCount(false)) {
			return false;
		}
		for (int i = 0; i < spec.ParmCount(false); i++) {
			if (MissingValue.isMissing(v[i])) {
				return false;
			}
		}
		if (!rootsOutside(ARPoly(v)) || !rootsOutside(MAPoly(v))) {
			return false;
		}
		for (int i = 0; i < XSeriesCount(); i++) {
			AMModelSpec.XSpec x = spec.GetXSpecs().get(i);
			if (!rootsOutside(AMPolyLag.Factor(slice(v, tfStart(i) + x.numerator + 1, x.denominator), 1))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether 1 + c1 z + ... + cn z^n has all its roots outside the unit circle: the eigenvalues of
	 * the companion matrix of the reversed polynomial lie inside it.
	 */
	private static boolean rootsOutside(AMPolyLag poly) {
		double[] c = poly.GetCoeffs();
		int n = c.length - 1;
		while (n > 0 && c[n] == 0.0) {
			n--;
		}
		if (n == 0) {
			return true;
		}
		double[][] companion = new double[n][n];
		for (int j = 0; j < n; j++) {
			companion[0][j] = -c[j + 1];
		}
		for (int i = 1; i < n; i++) {
			companion[i][i - 1] = 1.0;
		}
		EigenDecomposition eigen = new EigenDecomposition(new Array2DRowRealMatrix(companion, false));
		double[] re = eigen.getRealEigenvalues();
		double[] im = eigen.getImagEigenvalues();
		for (int i = 0; i < n; i++) {
			if (Math.hypot(re[i], im[i]) >= 1.0 - 1e-8) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The usable span: useSpan without missing target values at its ends. It must leave more
	 * values than differencing, AR lags and parameters take; predictors must cover it with no
	 * missing value (the first that does not is reported).
	 */
	public CompStatus.RetCode InspectSeries(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan useSpan,
			TSSpan estSpan, int[] firstBadX) {
		estSpan.assign(useSpan);
		TSBUtils.AdjustForMissing(estSpan, ySeries);
		int[] np = { 0 }, nq = { 0 };
		spec.GetARMADegrees(np, nq);
		int needed = getYDiff().DiffDegree() + np[0] + spec.ParmCount(false) + 2;
		if (ySeries.NonMissingCount(estSpan) < needed) {
			return spec.GetSeasonLength() > 0 ? CompStatus.RetCode.kRCYTooFewSeasonlity : CompStatus.RetCode.kRCYTooFew;
		}
		if (!yTransformSpec.InDomain(ySeries, estSpan)) {
			return CompStatus.RetCode.kRCYDomain;
		}
		for (int i = 0; i < XSeriesCount(); i++) {
			TSDataSeries x = xSeriesArray == null || i >= xSeriesArray.size() ? null : xSeriesArray.get(i);
			if (x == null || !x.HasSpan(new TSSpan(estSpan.Begin(), estSpan.Length()))
					|| x.NonMissingCount(estSpan) != estSpan.Length()) {
				firstBadX[0] = i;
				return CompStatus.RetCode.kRCXMissing;
			}
			AMModelSpec.XSpec xs = spec.GetXSpecs().get(i);
			if (!new TSTransformSpec(xs.function, 0, 0, 0).InDomain(x, estSpan)) {
				firstBadX[0] = i;
				return CompStatus.RetCode.kRCXDomain;
			}
		}
		return CompStatus.RetCode.kRCOK;
	}

	/**
	 * A predictor transformed and differenced by its own orders.
	 */
	public double[] TrDiffX(TSDataSeries x, int xIndex) {
		AMModelSpec.XSpec xs = spec.GetXSpecs().get(xIndex);
		TSTransformSpec fn = new TSTransformSpec(xs.function, 0, 0, 0);
		double[] values = new double[x.Length()];
		for (int t = 0; t < values.length; t++) {
			values[t] = fn.Transform(x.get(t));
		}
		return new AMDiffNDelay(xs.nonSeasonalDiff, xs.seasonalDiff, spec.GetSeasonLength(), 0).Apply(values);
	}

	/**
	 * The output of one predictor's transfer function over the span (missing until all its lags
	 * are known), with its numerator and denominator parts.
	 */
	public void AccumulateOneTF(TSDataSeriesArray trdiffXSeries, int xIndex, TSSpan span, TSDataSeries tf,
			TSDataSeries numeratorPart, TSDataSeries denominatorPart) {
		AccumulateOneTF(parms, trdiffXSeries.get(xIndex), xIndex, span, tf, numeratorPart, denominatorPart);
	}

	private void AccumulateOneTF(double[] v, TSDataSeries xd, int xIndex, TSSpan span, TSDataSeries tf,
			TSDataSeries numeratorPart, TSDataSeries denominatorPart) {
		AMModelSpec.XSpec xs = spec.GetXSpecs().get(xIndex);
		int k = tfStart(xIndex);
		int end = span.End();
		for (TSDataSeries one : new TSDataSeries[] { tf, numeratorPart, denominatorPart }) {
			if (one != null && one.Length() < end) {
				one.SetLength(end);
			}
		}
		for (int t = 0; t < end; t++) {
			double num = 0.0;
			for (int i = 0; i <= xs.numerator && !MissingValue.isMissing(num); i++) {
				num = num + v[k + i] * xd.get(t - xs.delay - i);
			}
			double den = 0.0;
			for (int j = 1; j <= xs.denominator && !MissingValue.isMissing(den); j++) {
				double prev = tf.get(t - j);
				den = den + v[k + xs.numerator + j] * (MissingValue.isMissing(prev) ? 0.0 : prev);
			}
			double value = MissingValue.isMissing(num) ? MissingValue.getMissing() : num + den;
			tf.set(t, value);
			if (numeratorPart != null) {
				numeratorPart.set(t, num);
			}
			if (denominatorPart != null) {
				denominatorPart.set(t, den);
			}
		}
	}

	/**
	 * The noise N = w - mu - transfer functions over the span, the mean part mu + transfer
	 * functions, and the transfer functions alone.
	 */
	public void ComputeNoise(TSDataSeries trdiffYSeries, TSDataSeriesArray trdiffXSeries, TSSpan span,
			TSDataSeries actualN, TSDataSeries mu, TSDataSeries workSeries) {
		ComputeNoise(parms, trdiffYSeries, trdiffXSeries, span, actualN, mu, workSeries);
	}

	private void ComputeNoise(double[] v, TSDataSeries w, TSDataSeriesArray xd, TSSpan span, TSDataSeries actualN,
			TSDataSeries mu, TSDataSeries workSeries) {
		int end = span.End();
		actualN.SetLength(Math.max(actualN.Length(), end));
		mu.SetLength(Math.max(mu.Length(), end));
		workSeries.SetLength(Math.max(workSeries.Length(), end));
		double constant = spec.HasConstant() ? v[0] : 0.0;
		TSDataSeries[] tfs = new TSDataSeries[XSeriesCount()];
		for (int i = 0; i < tfs.length; i++) {
			tfs[i] = new TSDataSeries(end);
			AccumulateOneTF(v, xd.get(i), i, new TSSpan(0, end), tfs[i], null, null);
		}
		for (int t = 0; t < end; t++) {
			double tf = 0.0;
			for (TSDataSeries one : tfs) {
				tf += one.get(t);
			}
			workSeries.set(t, tf);
			mu.set(t, constant + tf);
			actualN.set(t, t < span.Begin() ? MissingValue.getMissing() : w.get(t) - constant - tf);
		}
	}

	/**
	 * The innovations a(t) of the noise over the span and the one-step predictions of the noise
	 * (missing noise values are replaced by their predictions and give no innovation).
	 */
	private void Innovations(double[] v, TSDataSeries n, TSSpan span, double[] a, double[] predN, double[] imputedN) {
		double[] ar = ARPoly(v).GetCoeffs();
		double[] ma = MAPoly(v).GetCoeffs();
		int first = span.Begin();
		while (first < span.End() && n.IsMissing(first)) {
			first++;
		}
		int start = first + ar.length - 1;
		for (int t = 0; t < span.End(); t++) {
			a[t] = 0.0;
			predN[t] = MissingValue.getMissing();
			imputedN[t] = n.get(t);
			if (t < start) {
				continue;
			}
			double pred = 0.0;
			for (int i = 1; i < ar.length; i++) {
				pred -= ar[i] * imputedN[t - i];
			}
			for (int j = 1; j < ma.length && t - j >= 0; j++) {
				pred += ma[j] * a[t - j];
			}
			predN[t] = pred;
			if (n.IsMissing(t)) {
				imputedN[t] = pred;
			} else {
				a[t] = n.get(t) - pred;
			}
		}
	}

	/**
	 * The innovations that count in estimation: from the first point with all AR lags known.
	 */
	private double[] Residuals(double[] v, TSDataSeries w, TSDataSeriesArray xd, TSSpan span) {
		TSDataSeries n = new TSDataSeries();
		ComputeNoise(v, w, xd, span, n, new TSDataSeries(), new TSDataSeries());
		int end = span.End();
		double[] a = new double[end];
		double[] predN = new double[end];
		double[] imputedN = new double[end];
		Innovations(v, n, span, a, predN, imputedN);
		int count = 0;
		for (int t = span.Begin(); t < end; t++) {
			if (!MissingValue.isMissing(predN[t]) && !n.IsMissing(t)) {
				count++;
			}
		}
		double[] result = new double[count];
		int i = 0;
		for (int t = span.Begin(); t < end; t++) {
			if (!MissingValue.isMissing(predN[t]) && !n.IsMissing(t)) {
				result[i++] = a[t];
			}
		}
		return result;
	}

	@Override
	public void Estimate(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span, boolean computeSE,
			int[] degreesOfFreedom, CompStatus estStatus) {
		TSSpan estSpan = new TSSpan();
		int[] badX = { -1 };
		CompStatus.RetCode code = InspectSeries(ySeries, xSeriesArray, span, estSpan, badX);
		if (code != CompStatus.RetCode.kRCOK) {
			estStatus.Reset(code, false, badX[0]);
			return;
		}
		AMTrDiffSeries trDiff = new AMTrDiffSeries(this, ySeries, xSeriesArray, estSpan);
		final TSDataSeries w = trDiff.GetTrDiffYSeries();
		final TSDataSeriesArray xd = trDiff.GetTrDiffXSeriesArray();
		final TSSpan fitSpan = estSpan;
		int k = spec.ParmCount(false);
		double[] lower = new double[k];
		double[] upper = new double[k];
		double[] start = new double[k];
		for (int i = 0; i < k; i++) {
			lower[i] = -1.99;
			upper[i] = 1.99;
		}
		if (spec.HasConstant()) {
			double sum = 0.0, range = 0.0;
			int count = 0;
			for (int t = fitSpan.Begin(); t < fitSpan.End(); t++) {
				if (!w.IsMissing(t)) {
					sum += w.get(t);
					range = Math.max(range, Math.abs(w.get(t)));
					count++;
				}
			}
			start[0] = count > 0 ? sum / count : 0.0;
			lower[0] = -10 * range - 1;
			upper[0] = 10 * range + 1;
		}
		for (int i = 0; i < XSeriesCount(); i++) {
			AMModelSpec.XSpec xs = spec.GetXSpecs().get(i);
			for (int j = 0; j <= xs.numerator; j++) {
				lower[tfStart(i) + j] = -1e10;
				upper[tfStart(i) + j] = 1e10;
			}
		}
		ParmFit fit = new ParmFit(lower, upper) {
			@Override
			protected double[] residuals(double[] v) {
				return Residuals(v, w, xd, fitSpan);
			}
		};
		double[] best;
		if (k == 0) {
			best = new double[0];
		} else {
			best = fit.minimize(start);
			if (best == null) {
				estStatus.Reset(CompStatus.RetCode.kRCOptCompProb);
				return;
			}
		}
		double[] a = Residuals(best, w, xd, fitSpan);
		double sse = 0.0;
		for (double e : a) {
			sse += e * e;
		}
		int df = a.length - k;
		if (df <= 0) {
			estStatus.Reset(CompStatus.RetCode.kRCYTooFew);
			return;
		}
		parms = new double[k + 1];
		System.arraycopy(best, 0, parms, 0, k);
		parms[k] = sse / df;
		parmSE = computeSE && k > 0 ? fit.standardErrors(best, parms[k]) : new double[k];
		logLikelihood = GaussLogLikelihood(sse, a.length);
		estimationSpan = fitSpan.clone();
		estY = ySeries;
		estX = xSeriesArray;
		degreesOfFreedom[0] = df;
		if (!ParmsAdmissible(parms)) {
			estStatus.Reset(CompStatus.RetCode.kRCOptCompProb);
			return;
		}
		estStatus.Reset(CompStatus.RetCode.kRCOK);
	}

	/**
	 * One-step fitted values of the transformed target over the span (the value less its
	 * innovation), then forecasts of the lead time from the state at the span's end; the
	 * predictors must reach the end of the lead time.
	 */
	public void Forecast(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span, TSDataSeries predZ,
			TSDataSeries varZ, CompStatus status) {
		Fit(ySeries, xSeriesArray, span, predZ, varZ, status);
	}

	@Override
	protected void Fit(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span, TSDataSeries fitted,
			TSDataSeries variance, CompStatus status) {
		if (!ParmsAdmissible(parms)) {
			status.Reset(CompStatus.RetCode.kRCFcstBadParms);
			return;
		}
		TSSpan fitSpan = new TSSpan(span.Begin(), span.Length());
		AMTrDiffSeries trDiff = new AMTrDiffSeries(this, ySeries, xSeriesArray, fitSpan);
		TSDataSeries z = trDiff.GetTrYSeries();
		TSDataSeries n = new TSDataSeries();
		ComputeNoise(parms, trDiff.GetTrDiffYSeries(), trDiff.GetTrDiffXSeriesArray(), fitSpan, n, new TSDataSeries(),
				new TSDataSeries());
		int end = fitSpan.End();
		double[] a = new double[end];
		double[] predN = new double[end];
		double[] imputedN = new double[end];
		Innovations(parms, n, fitSpan, a, predN, imputedN);
		fitted.SetLength(span);
		variance.SetLength(span);
		double sigma2 = parms[parms.length - 1];
		for (int t = span.Begin(); t < end; t++) {
			if (!MissingValue.isMissing(predN[t]) && !z.IsMissing(t)) {
				fitted.set(t, z.get(t) - a[t]);
				variance.set(t, sigma2);
			}
		}
		if (span.LeadTime() > 0) {
			double[] future = FutureTF(xSeriesArray, end, span.LeadTime());
			double[] outZ = new double[span.LeadTime()];
			double[] outVar = new double[span.LeadTime()];
			int[] np = { 0 }, nq = { 0 };
			spec.GetARMADegrees(np, nq);
			int dd = getYDiff().DiffDegree();
			ForecastFrom(spec, parms, tail(imputedN, end, np[0]), tail(a, end, nq[0]), tail(z.get(), end, dd),
					future, span.LeadTime(), outZ, outVar);
			for (int h = 0; h < span.LeadTime(); h++) {
				fitted.set(end + h, outZ[h]);
				variance.set(end + h, outVar[h]);
			}
		}
		status.Reset(CompStatus.RetCode.kRCOK);
	}

	/**
	 * The summed transfer functions at the lead-time points after end (the predictors hold them).
	 */
	private double[] FutureTF(TSDataSeriesArray xSeriesArray, int end, int leadTime) {
		double[] future = new double[leadTime];
		for (int i = 0; i < XSeriesCount(); i++) {
			TSDataSeries tf = new TSDataSeries(end + leadTime);
			AccumulateOneTF(parms, new TSDataSeries(TrDiffX(xSeriesArray.get(i), i)), i, new TSSpan(0, end + leadTime),
					tf, null, null);
			for (int h = 0; h < leadTime; h++) {
				future[h] += tf.get(end + h);
			}
		}
		return future;
	}

	/**
	 * The last count values before end.
	 */
	public static double[] tail(double[] values, int end, int count) {
		double[] result = new double[count];
		for (int i = 0; i < count; i++) {
			int t = end - count + i;
			result[i] = t >= 0 && t < values.length ? values[t] : 0.0;
		}
		return result;
	}

	/**
	 * Forecasts of the transformed target k = 1..horizon steps after the last point, from the
	 * last noise values, innovations and target values (oldest first) and the future transfer
	 * functions (null for none), with their variances sigma2 (psi(0)^2 + ... + psi(k-1)^2), psi the
	 * weights of theta(B) THETA(B^s) / (phi(B) PHI(B^s) (1 - B)^d (1 - B^s)^D).
	 */
	public static void ForecastFrom(AMModelSpec spec, double[] v, double[] lastN, double[] lastA, double[] lastZ,
			double[] futureTF, int horizon, double[] outZ, double[] outVar) {
		ForecastFrom(spec, v, lastN, lastA, null, lastZ, futureTF, horizon, outZ, outVar);
	}

	/**
	 * As above, with the forecasts of the noise given (null to forecast them from the last noise
	 * values and innovations).
	 */
	public static void ForecastFrom(AMModelSpec spec, double[] v, double[] lastN, double[] lastA, double[] futureN,
			double[] lastZ, double[] futureTF, int horizon, double[] outZ, double[] outVar) {
		AMModel model = new AMModel(spec, v);
		double[] ar = model.ARPoly(v).GetCoeffs();
		double[] ma = model.MAPoly(v).GetCoeffs();
		AMPolyLag diffPoly = model.getYDiff().GetDiffPoly();
		double[] diff = diffPoly == null ? new double[] { 1.0 } : diffPoly.GetCoeffs();
		double constant = spec.HasConstant() ? v[0] : 0.0;
		double[] n = new double[lastN.length + horizon];
		System.arraycopy(lastN, 0, n, 0, lastN.length);
		double[] z = new double[lastZ.length + horizon];
		System.arraycopy(lastZ, 0, z, 0, lastZ.length);
		for (int k = 1; k <= horizon; k++) {
			int tn = lastN.length + k - 1;
			double pred = 0.0;
			for (int i = 1; i < ar.length; i++) {
				pred -= ar[i] * (tn - i >= 0 ? n[tn - i] : 0.0);
			}
			for (int j = k; j < ma.length; j++) {
				int ta = lastA.length + k - 1 - j;
				pred += ma[j] * (ta >= 0 ? lastA[ta] : 0.0);
			}
			if (futureN != null) {
				pred = futureN[k - 1];
			}
			n[tn] = pred;
			double w = constant + (futureTF == null ? 0.0 : futureTF[k - 1]) + pred;
			int tz = lastZ.length + k - 1;
			double value = w;
			for (int i = 1; i < diff.length; i++) {
				value -= diff[i] * (tz - i >= 0 ? z[tz - i] : 0.0);
			}
			z[tz] = value;
			outZ[k - 1] = value;
		}
		double[] psi = new AMPolyLag(ma).Divide(new AMPolyLag(ar).Multiply(new AMPolyLag(diff)), horizon);
		double sigma2 = v[v.length - 1];
		double sum = 0.0;
		for (int k = 0; k < horizon; k++) {
			sum += psi[k] * psi[k];
			outVar[k] = sigma2 * sum;
		}
	}

	/**
	 * The last noise values (missing ones imputed by their predictions) and their one-step
	 * predictions, as many as the AR or MA degree, for forecasting by conditional least squares.
	 */
	public void FinalStateCLS(TSDataSeries actualN, TSSpan noiseSpan, VADouble finalImputedN, VADouble finalPredN) {
		int end = noiseSpan.End();
		double[] a = new double[end];
		double[] predN = new double[end];
		double[] imputedN = new double[end];
		Innovations(parms, actualN, noiseSpan, a, predN, imputedN);
		int[] np = { 0 }, nq = { 0 };
		spec.GetARMADegrees(np, nq);
		int count = Math.max(np[0], nq[0]);
		double[] lastN = tail(imputedN, end, count);
		double[] lastPred = tail(predN, end, count);
		for (int i = 0; i < count; i++) {
			if (MissingValue.isMissing(lastPred[i])) {
				lastPred[i] = lastN[i];
			}
		}
		finalImputedN.assign(lastN);
		finalPredN.assign(lastPred);
	}

	/**
	 * The state vector of the noise at the end of the span in the form N(t) = first element,
	 * x(t+1) = T x(t) + R a(t+1) (T with the AR coefficients in its first column and ones above its
	 * diagonal, R = (1, -theta1, ...)), and its covariance, zero given the innovations.
	 */
	public void FinalStateML(TSDataSeries actualN, TSSpan noiseSpan, DSymMat finalOmega, VADouble finalStateV) {
		int end = noiseSpan.End();
		double[] a = new double[end];
		double[] predN = new double[end];
		double[] imputedN = new double[end];
		Innovations(parms, actualN, noiseSpan, a, predN, imputedN);
		double[] ar = ARPoly(parms).GetCoeffs();
		double[] ma = MAPoly(parms).GetCoeffs();
		int r = Math.max(ar.length, ma.length);
		double[] state = new double[r];
		int t = end - 1;
		state[0] = t >= 0 ? imputedN[t] : 0.0;
		for (int i = 1; i < r; i++) {
			double value = 0.0;
			for (int k = i + 1; k < ar.length; k++) {
				int lag = t + i - k;
				value -= ar[k] * (lag >= 0 ? imputedN[lag] : 0.0);
			}
			for (int k = i; k < ma.length; k++) {
				int lag = t + i - k;
				value += ma[k] * (lag >= 0 ? a[lag] : 0.0);
			}
			state[i] = value;
		}
		finalStateV.assign(state);
		finalOmega.Resize(r);
	}

	/**
	 * The last noise values and their predictions (as FinalStateCLS), with the innovations
	 * algorithm's last coefficients (the MA weights once it has settled) and relative innovation
	 * variances (1) for each of those points.
	 */
	public void FinalStateMLSp(TSDataSeries actualN, TSSpan noiseSpan, VADouble finalActualN, VADouble finalPredN,
			List<VADouble> finalThetas, VADouble finalNu, int[] finalIterCount) {
		FinalStateCLS(actualN, noiseSpan, finalActualN, finalPredN);
		double[] ma = MAPoly(parms).GetCoeffs();
		int count = finalActualN.size();
		finalThetas.clear();
		for (int i = 0; i < count; i++) {
			double[] theta = new double[Math.max(ma.length - 1, 0)];
			for (int j = 1; j < ma.length; j++) {
				theta[j - 1] = -ma[j];
			}
			finalThetas.add(new VADouble(theta));
		}
		finalNu.assign(count, 1.0);
		finalIterCount[0] = noiseSpan.Length();
	}

	@Override
	public TSFModel toTSFModel(EstimationInfo estInfo) {
		CompStatus status = new CompStatus();
		ARMAForecastState state = null;
		if (estimationSpan != null) {
			state = MakeForecastState.MakeAMState(this, estY, estX == null ? new TSDataSeriesArray() : estX,
					estimationSpan.clone(), status);
		}
		TSFModel model = new TSFModel(estInfo, state);
		model.setStatus(status);
		return model;
	}
}
