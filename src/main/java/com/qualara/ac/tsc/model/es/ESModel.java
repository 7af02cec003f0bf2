package com.qualara.ac.tsc.model.es;

import com.qualara.ac.tsc.forecast.ESForecastState;
import com.qualara.ac.tsc.forecast.EstimationInfo;
import com.qualara.ac.tsc.forecast.MakeForecastState;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.BFSharedConst;
import com.qualara.ac.tsc.model.BFSharedConst.ESModelType;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.ParmFit;
import com.qualara.ac.tsc.model.TSBUtils;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSModel;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.math.MissingValue;

/**
 * Exponential smoothing in error-correction form. With one-step error e(t) (divided by the
 * seasonal factor for the level and trend when the season is multiplicative):
 * <ul>
 * <li>no trend: L(t) = L(t-1) + alpha e</li>
 * <li>additive (Holt): L(t) = L(t-1) + T(t-1) + alpha e, T(t) = T(t-1) + alpha gamma e</li>
 * <li>damped: L(t) = L(t-1) + phi T(t-1) + alpha e, T(t) = phi T(t-1) + alpha gamma e</li>
 * <li>multiplicative: L(t) = L(t-1) T(t-1) + alpha e, T(t) = T(t-1) + alpha gamma e / L(t-1)</li>
 * <li>Brown: L(t) = L(t-1) + T(t-1) + alpha (2 - alpha) e, T(t) = T(t-1) + alpha^2 e</li>
 * <li>season: S(t) = S(t-s) + delta (1 - alpha) e, divided by L(t) when multiplicative</li>
 * </ul>
 * The k-step forecast is L + kT (additive), L + (phi + ... + phi^k) T (damped) or L T^k
 * (multiplicative), plus or times the seasonal factor of its time. The weights (alpha, then gamma,
 * phi and delta as the type has them) minimize the sum of squared one-step errors within [0, 1].
 * The state before the first point: with a season, a line fitted to the first two cycles gives the
 * level and trend and the mean deviations (or ratios) from it by position in the cycle the seasonal
 * factors; without, the level is the first value and the trend the slope of a line through the
 * first (up to six) values. The error variance is the sum of squared errors over the number of
 * errors less the number of weights.
 */
public class ESModel extends TSModel {

	private ESModelType modelType = ESModelType.kESSimple;
	private int secondSeasonLength = 0;
	private BFSharedConst.ESParmConstraint parmConstraint = BFSharedConst.ESParmConstraint.kZeroOneStable;
	private WIESSmState savedState;
	private TSSpan estimationSpan;
	private TSDataSeries estY;

	public ESModel() {
	}

	public ESModel(ESModelType modelType, int seasonLength, TSTransformSpec yTransformSpec) {
		this.modelType = modelType;
		this.seasonLength = IsSeasonal(modelType) ? seasonLength : 0;
		this.yTransformSpec = new TSTransformSpec(yTransformSpec.GetFunctionType(), 0, 0, 0);
		this.parms = new double[ParmNames(modelType).length + 1];
		java.util.Arrays.fill(parms, MissingValue.getMissing());
	}

	/**
	 * A model of the given type with known weights, error variance and state after the
	 * estimation span, as a forecast state keeps them.
	 */
	public ESModel(ESModelType modelType, int seasonLength, TSTransformSpec yTransformSpec, double[] parmVector) {
		this(modelType, seasonLength, yTransformSpec);
		System.arraycopy(parmVector, 0, parms, 0, Math.min(parmVector.length, parms.length));
	}

	/**
	 * The weights of a model type, in the order of the parameter vector.
	 */
	public static String[] ParmNames(ESModelType type) {
		java.util.List<String> names = new java.util.ArrayList<String>(4);
		names.add("alpha");
		char trend = TrendKind(type);
		if (trend != 'N' && trend != 'B') {
			names.add("gamma");
		}
		if (trend == 'D') {
			names.add("phi");
		}
		if (SeasonKind(type) != 'N') {
			names.add("delta");
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * N (none), A (additive), D (damped), M (multiplicative) or B (Brown).
	 */
	public static char TrendKind(ESModelType type) {
		switch (type) {
		case kESHolt:
		case kESAWinters:
		case kESMWinters:
			return 'A';
		case kESDamped:
		case kESDampedASeason:
		case kESDampedMSeason:
			return 'D';
		case kESMTrend:
		case kESMTrendASeason:
		case kESMTrendMSeason:
			return 'M';
		case kESBrown:
			return 'B';
		default:
			return 'N';
		}
	}

	/**
	 * N (none), A (additive) or M (multiplicative).
	 */
	public static char SeasonKind(ESModelType type) {
		switch (type) {
		case kESSeasonal:
		case kESAWinters:
		case kESDampedASeason:
		case kESMTrendASeason:
			return 'A';
		case kESMSeason:
		case kESMWinters:
		case kESDampedMSeason:
		case kESMTrendMSeason:
			return 'M';
		default:
			return 'N';
		}
	}

	public static boolean IsSeasonal(ESModelType type) {
		return SeasonKind(type) != 'N';
	}

	/**
	 * The model type of a trend kind and a season kind (as TrendKind and SeasonKind give them).
	 */
	public static ESModelType TypeOf(char trend, char season) {
		for (ESModelType type : ESModelType.values()) {
			if (TrendKind(type) == trend && SeasonKind(type) == season) {
				return type;
			}
		}
		return ESModelType.kESSimple;
	}

	/**
	 * The weights and, with a season, the seasonal factors the first cycles fix (one less than
	 * the season length): what the goodness-of-fit statistics count.
	 */
	@Override
	public int ParmCount() {
		return ParmNames(modelType).length + (IsSeasonal(modelType) ? Math.max(seasonLength - 1, 0) : 0);
	}

	/**
	 * The weights.
	 */
	@Override
	public int ParmCountLB() {
		return ParmNames(modelType).length;
	}

	public ESModelType GetESModelType() {
		return modelType;
	}

	public int SecondSeasonLength() {
		return secondSeasonLength;
	}

	public BFSharedConst.ESParmConstraint GetParmConstraint() {
		return parmConstraint;
	}

	public ESSmoothingState GetSavedSmState() {
		return savedState;
	}

	/**
	 * The parameters must be the model's weights, each within [0, 1], and a positive variance.
	 */
	public boolean ParmsAdmissible(double[] parmVector) {
		int k = ParmNames(modelType).length;
		if (parmVector == null || parmVector.length < k) {
			return false;
		}
		for (int i = 0; i < k; i++) {
			if (MissingValue.isMissing(parmVector[i]) || parmVector[i] < 0 || parmVector[i] > 1) {
				return false;
			}
		}
		return parmVector.length == k || !(parmVector[k] < 0);
	}

	/**
	 * The usable span: useSpan without missing values at its ends. Too few values for the
	 * weights (two full cycles with a season), or values outside the domain of the transformation
	 * or of a multiplicative component, are refused.
	 */
	public CompStatus.RetCode InspectSeries(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan useSpan,
			TSSpan effSpan, int[] firstBadX) {
		effSpan.assign(useSpan);
		TSBUtils.AdjustForMissing(effSpan, ySeries);
		int n = ySeries.NonMissingCount(effSpan);
		if (IsSeasonal(modelType) && (seasonLength < 2 || effSpan.Length() < 2 * seasonLength)) {
			return CompStatus.RetCode.kRCYTooFewSeasonlity;
		}
		if (n < ParmNames(modelType).length + 2) {
			return CompStatus.RetCode.kRCYTooFew;
		}
		if (!yTransformSpec.InDomain(ySeries, effSpan)) {
			return CompStatus.RetCode.kRCYDomain;
		}
		if (TrendKind(modelType) == 'M' || SeasonKind(modelType) == 'M') {
			for (int t = effSpan.Begin(); t < effSpan.End(); t++) {
				if (!ySeries.IsMissing(t) && !(yTransformSpec.Transform(ySeries.get(t)) > 0)) {
					return CompStatus.RetCode.kRCYDomain;
				}
			}
		}
		return CompStatus.RetCode.kRCOK;
	}

	/**
	 * The transformed target over the span.
	 */
	public CompStatus.RetCode TransformSeries(TSDataSeries ySeries, TSDataSeries trYSeries, TSSpan span) {
		if (!yTransformSpec.InDomain(ySeries, span)) {
			return CompStatus.RetCode.kRCYDomain;
		}
		trYSeries.SetLength(Math.max(ySeries.Length(), span.End()));
		for (int t = 0; t < trYSeries.Length(); t++) {
			trYSeries.set(t, yTransformSpec.Transform(ySeries.get(t)));
		}
		return CompStatus.RetCode.kRCOK;
	}

	/**
	 * Smooths the transformed series from the start of the span through its point lastOffset and
	 * keeps the state reached. False when the weights are not set.
	 */
	public boolean SetSmState(TSDataSeries trYSeries, TSSpan span, long lastOffset) {
		double[] w = weights();
		if (!ParmsAdmissible(w)) {
			return false;
		}
		WIESSmState state = InitialState(modelType, seasonLength, trYSeries, span);
		int end = (int) Math.min(span.End(), span.Begin() + lastOffset + 1);
		for (int t = span.Begin(); t < end; t++) {
			Update(modelType, w, state, trYSeries.get(t));
		}
		savedState = state;
		return true;
	}

	@Override
	public void Estimate(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span, boolean computeSE,
			int[] degreesOfFreedom, CompStatus estStatus) {
		TSSpan effSpan = new TSSpan();
		CompStatus.RetCode code = InspectSeries(ySeries, xSeriesArray, span, effSpan, new int[] { -1 });
		final TSDataSeries z = new TSDataSeries();
		if (code == CompStatus.RetCode.kRCOK) {
			code = TransformSeries(ySeries, z, effSpan);
		}
		if (code != CompStatus.RetCode.kRCOK) {
			estStatus.Reset(code);
			return;
		}
		final TSSpan fitSpan = effSpan;
		final int k = ParmNames(modelType).length;
		double[] lower = new double[k];
		double[] upper = new double[k];
		java.util.Arrays.fill(upper, 1.0);
		double[] start = gridStart(z, fitSpan, k);
		ParmFit fit = new ParmFit(lower, upper) {
			@Override
			protected double[] residuals(double[] w) {
				return OneStepErrors(modelType, seasonLength, w, z, fitSpan);
			}
		};
		double[] w = fit.minimize(start);
		if (w == null) {
			estStatus.Reset(CompStatus.RetCode.kRCOptCompProb);
			return;
		}
		double[] errors = OneStepErrors(modelType, seasonLength, w, z, fitSpan);
		double sse = 0.0;
		for (double e : errors) {
			sse += e * e;
		}
		int n = errors.length;
		int df = n - k;
		parms = new double[k + 1];
		System.arraycopy(w, 0, parms, 0, k);
		parms[k] = df > 0 ? sse / df : sse / Math.max(n, 1);
		parmSE = computeSE ? fit.standardErrors(w, parms[k]) : new double[k];
		logLikelihood = GaussLogLikelihood(sse, n);
		estimationSpan = fitSpan.clone();
		estY = ySeries;
		degreesOfFreedom[0] = df;
		SetSmState(z, fitSpan, fitSpan.Length() - 1);
		estStatus.Reset(CompStatus.RetCode.kRCOK);
	}

	@Override
	protected void Fit(TSDataSeries ySeries, TSDataSeriesArray xSeriesArray, TSSpan span, TSDataSeries fitted,
			TSDataSeries variance, CompStatus status) {
		double[] w = weights();
		if (!ParmsAdmissible(w)) {
			status.Reset(CompStatus.RetCode.kRCFcstBadParms);
			return;
		}
		TSDataSeries z = new TSDataSeries();
		TSSpan initSpan = estimationSpan != null && estimationSpan.Begin() >= span.Begin() ? estimationSpan : span;
		CompStatus.RetCode code = TransformSeries(ySeries, z, span);
		if (code != CompStatus.RetCode.kRCOK) {
			status.Reset(code);
			return;
		}
		fitted.SetLength(span);
		variance.SetLength(span);
		WIESSmState state = InitialState(modelType, seasonLength, z, initSpan);
		double sigma2 = parms[parms.length - 1];
		for (int t = initSpan.Begin(); t < span.End(); t++) {
			fitted.set(t, Predict(modelType, w, state, 1));
			variance.set(t, sigma2);
			Update(modelType, w, state, z.get(t));
		}
		for (int h = 1; h <= span.LeadTime(); h++) {
			fitted.set(span.End() + h - 1, Predict(modelType, w, state, h));
			variance.set(span.End() + h - 1, ForecastVariance(modelType, seasonLength, w, sigma2, h));
		}
		status.Reset(CompStatus.RetCode.kRCOK);
	}

	@Override
	public TSFModel toTSFModel(EstimationInfo estInfo) {
		CompStatus status = new CompStatus();
		ESForecastState state = null;
		if (estimationSpan != null) {
			state = MakeForecastState.MakeESState(this, estY, estimationSpan.clone(), status);
		}
		TSFModel model = new TSFModel(estInfo, state);
		model.setStatus(status);
		return model;
	}

	private double[] weights() {
		return java.util.Arrays.copyOf(parms, parms.length - 1);
	}

	/**
	 * The best start for the optimizer on a coarse grid of the weights.
	 */
	private double[] gridStart(TSDataSeries z, TSSpan span, int k) {
		double[][] levels = new double[k][];
		String[] names = ParmNames(modelType);
		for (int i = 0; i < k; i++) {
			levels[i] = names[i].equals("phi") ? new double[] { 0.8, 0.95 } : i == 0
					? new double[] { 0.1, 0.3, 0.5, 0.7, 0.9 } : new double[] { 0.05, 0.3, 0.7 };
		}
		double[] best = null;
		double bestSse = Double.MAX_VALUE;
		int[] idx = new int[k];
		while (true) {
			double[] w = new double[k];
			for (int i = 0; i < k; i++) {
				w[i] = levels[i][idx[i]];
			}
			double sse = 0.0;
			for (double e : OneStepErrors(modelType, seasonLength, w, z, span)) {
				sse += e * e;
			}
			if (!Double.isNaN(sse) && sse < bestSse) {
				bestSse = sse;
				best = w;
			}
			int i = 0;
			while (i < k && ++idx[i] == levels[i].length) {
				idx[i++] = 0;
			}
			if (i == k) {
				break;
			}
		}
		return best != null ? best : new double[k];
	}

	/**
	 * The state before the first point of the span.
	 */
	public static WIESSmState InitialState(ESModelType type, int seasonLength, TSDataSeries z, TSSpan span) {
		char trend = TrendKind(type);
		char season = SeasonKind(type);
		int s = season != 'N' ? seasonLength : 0;
		int m = s > 0 ? Math.min(2 * s, span.Length()) : Math.min(6, span.Length());
		double sx = 0, sy = 0, sxx = 0, sxy = 0;
		int n = 0;
		double first = MissingValue.getMissing();
		for (int i = 0; i < m; i++) {
			double y = z.get(span.Begin() + i);
			if (MissingValue.isMissing(y)) {
				continue;
			}
			if (MissingValue.isMissing(first)) {
				first = y;
			}
			sx += i;
			sy += y;
			sxx += (double) i * i;
			sxy += i * y;
			n++;
		}
		double b = n > 1 && n * sxx - sx * sx != 0 ? (n * sxy - sx * sy) / (n * sxx - sx * sx) : 0.0;
		double a = n > 0 ? (sy - b * sx) / n : 0.0;
		if (trend == 'N') {
			b = 0.0;
			a = s > 0 ? sy / Math.max(n, 1) : first;
		}
		double level = a - b;
		double slope = trend == 'M' ? (a != 0 ? 1.0 + b / a : 1.0) : b;
		if (trend == 'M') {
			level = a / slope;
		}
		double[] factors = new double[s];
		if (s > 0) {
			double[] sum = new double[s];
			int[] count = new int[s];
			for (int i = 0; i < m; i++) {
				double y = z.get(span.Begin() + i);
				if (MissingValue.isMissing(y)) {
					continue;
				}
				double line = a + b * i;
				sum[i % s] += season == 'M' ? y / line : y - line;
				count[i % s]++;
			}
			double total = 0.0;
			for (int j = 0; j < s; j++) {
				factors[j] = count[j] > 0 ? sum[j] / count[j] : (season == 'M' ? 1.0 : 0.0);
				total += factors[j];
			}
			for (int j = 0; j < s; j++) {
				factors[j] = season == 'M' ? factors[j] * s / total : factors[j] - total / s;
			}
		}
		return new WIESSmState(level, trend == 'N' ? 0.0 : slope, 0, factors, 0, new double[0]);
	}

	/**
	 * The forecast k steps after the state.
	 */
	public static double Predict(ESModelType type, double[] w, ESSmoothingState state, int k) {
		double level = state.Level();
		double trend = state.Trend();
		double value;
		switch (TrendKind(type)) {
		case 'A':
		case 'B':
			value = level + k * trend;
			break;
		case 'D':
			value = level + trend * DampedSum(w[2], k);
			break;
		case 'M':
			value = level * Math.pow(trend, k);
			break;
		default:
			value = level;
			break;
		}
		char season = SeasonKind(type);
		if (season != 'N' && state.CycleLength() > 0) {
			double factor = state.Season((state.Phase() + k - 1) % state.CycleLength());
			value = season == 'M' ? value * factor : value + factor;
		}
		return value;
	}

	/**
	 * Moves the state one point on with the value y of that point; a missing value moves it on
	 * without correction.
	 */
	public static void Update(ESModelType type, double[] w, WIESSmState state, double y) {
		double alpha = w[0];
		char trend = TrendKind(type);
		char season = SeasonKind(type);
		int s = state.CycleLength();
		double factor = season != 'N' && s > 0 ? state.season[state.phase] : (season == 'M' ? 1.0 : 0.0);
		double e = MissingValue.isMissing(y) ? 0.0 : y - Predict(type, w, state, 1);
		double es = season == 'M' ? e / factor : e;
		double level = state.level;
		double t = state.trend;
		double gamma = trend == 'A' || trend == 'D' || trend == 'M' ? w[1] : 0.0;
		switch (trend) {
		case 'A':
			state.level = level + t + alpha * es;
			state.trend = t + alpha * gamma * es;
			break;
		case 'D':
			state.level = level + w[2] * t + alpha * es;
			state.trend = w[2] * t + alpha * gamma * es;
			break;
		case 'M':
			state.level = level * t + alpha * es;
			state.trend = t + alpha * gamma * es / level;
			break;
		case 'B':
			state.level = level + t + alpha * (2 - alpha) * es;
			state.trend = t + alpha * alpha * es;
			break;
		default:
			state.level = level + alpha * es;
			break;
		}
		if (season != 'N' && s > 0) {
			double delta = w[w.length - 1];
			state.season[state.phase] = season == 'M' ? factor + delta * (1 - alpha) * e / state.level
					: factor + delta * (1 - alpha) * e;
			state.phase = (state.phase + 1) % s;
		}
	}

	/**
	 * The one-step errors at the present points of the span, from the initial state.
	 */
	public static double[] OneStepErrors(ESModelType type, int seasonLength, double[] w, TSDataSeries z, TSSpan span) {
		WIESSmState state = InitialState(type, seasonLength, z, span);
		double[] errors = new double[z.NonMissingCount(span)];
		int i = 0;
		for (int t = span.Begin(); t < span.End(); t++) {
			double y = z.get(t);
			if (!MissingValue.isMissing(y)) {
				errors[i++] = y - Predict(type, w, state, 1);
			}
			Update(type, w, state, y);
		}
		return errors;
	}

	/**
	 * The variance of the k-step forecast: sigma2 (1 + psi(1)^2 + ... + psi(k-1)^2), with psi(j) =
	 * alpha (1 + j gamma) for an additive trend, alpha (1 + gamma (phi + ... + phi^j)) for a damped
	 * one, alpha for none, 2 alpha + (j - 1) alpha^2 for Brown's, plus delta (1 - alpha) when j is a
	 * whole number of cycles.
	 */
	public static double ForecastVariance(ESModelType type, int seasonLength, double[] w, double sigma2, int k) {
		double alpha = w[0];
		char trend = TrendKind(type);
		double sum = 1.0;
		for (int j = 1; j < k; j++) {
			double psi;
			switch (trend) {
			case 'A':
			case 'M':
				psi = alpha * (1 + j * w[1]);
				break;
			case 'D':
				psi = alpha * (1 + w[1] * DampedSum(w[2], j));
				break;
			case 'B':
				psi = 2 * alpha + (j - 1) * alpha * alpha;
				break;
			default:
				psi = alpha;
				break;
			}
			if (IsSeasonal(type) && seasonLength > 0 && j % seasonLength == 0) {
				psi += w[w.length - 1] * (1 - alpha);
			}
			sum += psi * psi;
		}
		return sigma2 * sum;
	}

	/**
	 * phi + phi^2 + ... + phi^k.
	 */
	public static double DampedSum(double phi, int k) {
		double sum = 0.0;
		double power = 1.0;
		for (int i = 1; i <= k; i++) {
			power *= phi;
			sum += power;
		}
		return sum;
	}
}
