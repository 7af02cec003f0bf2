package com.qualara.ac.acpmml.model.stem;

import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.matrix.DenseSymSquareMatrix;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * Forecasts a spatio-temporal model (STP, and PPM on the log scale) at new locations, one time
 * step after another beyond the training times.
 * <p>
 * The model is y(s, t) = x(s, t)'beta + e(s, t): a regression plus a residual that follows an
 * autoregressive process in time, e(s, t) = alpha_1 e(s, t-1) + ... + alpha_L e(s, t-L) + u(s, t),
 * whose innovations u are correlated in space with covariance Sigma_S between the n training
 * locations. At a new location s0 the residuals of the last L training times are kriged from the
 * training residuals (simple kriging, weights lambda = Sigma_S^-1 c0, c0 the covariances between
 * s0 and the training locations), and the residual of each future step follows from the
 * autoregression of the residuals before it. The covariance c0 comes from the powered
 * exponential model sigma^2 exp(-(h/theta)^p) (plus the nugget tau^2 at distance 0) when the
 * model has one, and otherwise (the empirical EOF model, known at the training locations only)
 * from the covariances of the training locations weighted by inverse squared distance.
 * <p>
 * The forecast variance of step k adds the innovations of the k steps (c(0) times the sum of
 * the squared psi weights of the autoregression), the kriging error of the past residuals
 * (c(0) - c0'lambda times the sum of their squared weights in the forecast) and the uncertainty
 * of the coefficients, x'Cov(beta)x. The half width of the interval is z * sqrt(variance) for the
 * two-sided normal quantile z of the confidence level.
 */
public class StemPrediction {

    private StemModelInfo modelInfo;
    /** The significance of the intervals (0.05 for 95% intervals). */
    private double alphaLevel = 0.05;
    private int futureTimes = 0;
    private int nPredLocations = 0;
    private DenseRectMatrix predCoordinates;

    /** Per prediction location: the kriging weights, c(0) and the kriging variance. */
    private double[][] weights;
    private double[] c00;
    private double[] krigingVariance;
    /** Per prediction location: the kriged residuals of the last L training times (lag 1 first). */
    private double[][] pastResiduals;
    /**
     * Per prediction location: the residuals of the steps forecast so far and, for each, its
     * weights on the past residuals and its psi weights on the innovations of the forecast steps.
     */
    private double[][] history;
    private double[][][] historyPastWeights;
    private double[][][] historyInnovationWeights;

    /**
     * Sets the confidence level of the intervals: a significance (e.g. 0.05), a confidence (e.g.
     * 0.95) or a percentage (e.g. 95).
     */
    public void setConfLevel(double confLevel) {
        if (MissingValue.isMissing(confLevel) || confLevel <= 0) {
            alphaLevel = MissingValue.getMissing();
        } else if (confLevel <= 0.5) {
            alphaLevel = confLevel;
        } else if (confLevel < 1) {
            alphaLevel = 1 - confLevel;
        } else if (confLevel < 100) {
            alphaLevel = 1 - confLevel / 100.0;
        } else {
            alphaLevel = MissingValue.getMissing();
        }
    }

    public void setModelInfo(StemModelInfo modelInfo) {
        this.modelInfo = modelInfo;
        this.weights = null;
    }

    /**
     * @return the number of steps forecast since the last reset
     */
    public int getFutureTimes() {
        return futureTimes;
    }

    /**
     * Sets the number of steps already forecast; 0 restarts the forecast from the end of the
     * training times.
     */
    public void setFutureTimes(int futureTimes) {
        this.futureTimes = futureTimes;
        if (futureTimes == 0) {
            this.weights = null;
        }
    }

    public void setNPredLocations(int nPredLocations) {
        this.nPredLocations = nPredLocations;
        this.weights = null;
    }

    /**
     * Sets the coordinates of the prediction locations, one row per location.
     */
    public void setPredCoordinates(DenseRectMatrix predCoordinates) {
        this.predCoordinates = predCoordinates;
        this.weights = null;
    }

    /**
     * @return true when only point forecasts can be made (no confidence level or no covariance of
     *         the coefficients)
     */
    public boolean getPredictionOnly() {
        return MissingValue.isMissing(alphaLevel) || modelInfo == null || modelInfo.getCovarMatBeta() == null;
    }

    /**
     * @return true when the model is complete and the prediction locations are set
     */
    public boolean isValid() {
        return modelInfo != null && modelInfo.isValid() && nPredLocations > 0 && predCoordinates != null
                && predCoordinates.getNRows() == nPredLocations
                && predCoordinates.getNCols() == modelInfo.getDimension();
    }

    /**
     * Forecasts the next time step at every prediction location.
     * 
     * @param predictors one row per prediction location, one column per model predictor
     * @param predTargets receives the forecasts
     * @param predVariances receives their variances
     * @param predHalfIntervals receives the half widths of their intervals
     * @return false when the model or the arguments do not fit
     */
    public boolean score(DenseRectMatrix predictors, double[] predTargets, double[] predVariances,
            double[] predHalfIntervals) {
        if (!isValid() || predictors.getNRows() != nPredLocations
                || predictors.getNCols() != modelInfo.getNPredictors()) {
            return false;
        }
        if (weights == null) {
            prepare();
        }
        futureTimes++;
        double z = getPredictionOnly() ? MissingValue.getMissing() : DistributionFunctions
                .idfStdNorm(1 - alphaLevel / 2);
        for (int p = 0; p < nPredLocations; p++) {
            double[] x = predictors.getRow(p);
            double mean = dot(x, modelInfo.getBeta());
            double residual = nextResidual(p);
            predTargets[p] = mean + residual;
            double variance = forecastVariance(p);
            DenseSymSquareMatrix covBeta = modelInfo.getCovarMatBeta();
            if (covBeta != null) {
                for (int i = 0; i < x.length; i++) {
                    for (int j = 0; j < x.length; j++) {
                        variance += x[i] * covBeta.getElem(i, j) * x[j];
                    }
                }
            }
            predVariances[p] = variance;
            predHalfIntervals[p] = MissingValue.isMissing(z) || !(variance >= 0) ? MissingValue.getMissing() : z
                    * Math.sqrt(variance);
        }
        return true;
    }

    /**
     * Forecasts the next time step of a count model on the log scale (PPM): the log forecast,
     * its variance and half interval as in the 4-argument score, and on the count scale the
     * forecast areaSize * exp(log forecast) with the half interval of its delta-method standard
     * error, forecast * sqrt(log variance).
     * 
     * @param areaSize the size of each prediction location's area (1 when missing)
     * @return false when the model or the arguments do not fit
     */
    public boolean score(DenseRectMatrix predictors, double[] areaSize, double[] predLogTargets,
            double[] predLogVariances, double[] predLogHalfIntervals, double[] predTargets,
            double[] predHalfIntervals) {
        if (!score(predictors, predLogTargets, predLogVariances, predLogHalfIntervals)) {
            return false;
        }
        double z = getPredictionOnly() ? MissingValue.getMissing() : DistributionFunctions
                .idfStdNorm(1 - alphaLevel / 2);
        for (int p = 0; p < nPredLocations; p++) {
            double area = areaSize != null && p < areaSize.length && !MissingValue.isMissing(areaSize[p])
                    ? areaSize[p] : 1.0;
            predTargets[p] = area * Math.exp(predLogTargets[p]);
            double variance = predLogVariances[p];
            predHalfIntervals[p] = MissingValue.isMissing(z) || !(variance >= 0) ? MissingValue.getMissing() : z
                    * predTargets[p] * Math.sqrt(variance);
        }
        return true;
    }

    /** Kriging weights and kriged past residuals of every prediction location. */
    private void prepare() {
        int n = modelInfo.getNLocations();
        int L = modelInfo.getMaxLag();
        weights = new double[nPredLocations][];
        c00 = new double[nPredLocations];
        krigingVariance = new double[nPredLocations];
        pastResiduals = new double[nPredLocations][L];
        history = new double[nPredLocations][0];
        historyPastWeights = new double[nPredLocations][0][];
        historyInnovationWeights = new double[nPredLocations][0][];
        DenseSymMatrix inverse = modelInfo.getInvCholSigmaS();
        for (int p = 0; p < nPredLocations; p++) {
            double[] c0 = new double[n];
            c00[p] = covariances(predCoordinates.getRow(p), c0);
            double[] lambda = new double[n];
            for (int i = 0; i < n; i++) {
                double sum = 0;
                for (int j = 0; j < n; j++) {
                    sum += inverse.getElem(i, j) * c0[j];
                }
                lambda[i] = sum;
            }
            weights[p] = lambda;
            krigingVariance[p] = Math.max(0.0, c00[p] - dot(c0, lambda));
            for (int l = 0; l < L; l++) {
                pastResiduals[p][l] = dot(lambda, modelInfo.getTransResids().get(l));
            }
        }
    }

    /**
     * The covariances between a location and the training locations, and the variance at the
     * location.
     */
    private double covariances(double[] location, double[] c0) {
        int n = modelInfo.getNLocations();
        DenseRectMatrix coordinates = modelInfo.getCoordinates();
        double[] params = modelInfo.getCovarParams();
        if (!modelInfo.getCovarModelEOF() && params != null && params.length == 4) {
            for (int i = 0; i < n; i++) {
                c0[i] = poweredExponential(distance(location, coordinates.getRow(i)), params);
            }
            return poweredExponential(0.0, params);
        }
        // Empirical covariances: the rows of the training locations weighted by inverse squared
        // distance (the training location itself when the location is one of them).
        DenseSymMatrix sigma = modelInfo.getCovarMatSigmaS();
        double[] w = new double[n];
        double total = 0;
        int same = -1;
        for (int i = 0; i < n; i++) {
            double d = distance(location, coordinates.getRow(i));
            if (d == 0) {
                same = i;
                break;
            }
            w[i] = 1.0 / (d * d);
            total += w[i];
        }
        if (same >= 0) {
            java.util.Arrays.fill(w, 0.0);
            w[same] = 1.0;
            total = 1.0;
        }
        double variance = 0;
        for (int j = 0; j < n; j++) {
            double sum = 0;
            for (int i = 0; i < n; i++) {
                sum += w[i] / total * sigma.getElem(i, j);
            }
            c0[j] = sum;
            variance += w[j] / total * sum;
        }
        return variance;
    }

    /**
     * sigma^2 exp(-(h/theta)^p), plus tau^2 at distance 0; params = {p, sigma^2, theta, tau^2}.
     */
    private static double poweredExponential(double h, double[] params) {
        double power = params[0];
        double sigma2 = params[1];
        double theta = params[2];
        double tau2 = params[3];
        if (h == 0) {
            return sigma2 + (MissingValue.isMissing(tau2) ? 0.0 : tau2);
        }
        return sigma2 * Math.exp(-Math.pow(h / theta, power));
    }

    private static double distance(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            double d = a[i] - b[i];
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    private static double dot(double[] a, double[] b) {
        double sum = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            sum += a[i] * b[i];
        }
        return sum;
    }

    /**
     * The residual of the next step at location p: the autoregression of the residuals before
     * it (forecast steps first, then the kriged training residuals). Its weights on the past
     * residuals and on the innovations are kept for the variance.
     */
    private double nextResidual(int p) {
        double[] alpha = modelInfo.getAlpha();
        int L = alpha.length;
        int k = history[p].length; // steps forecast before this one
        double residual = 0;
        double[] pastWeights = new double[L];
        double[] innovationWeights = new double[k + 1];
        innovationWeights[k] = 1.0; // this step's own innovation
        for (int l = 1; l <= L; l++) {
            if (l <= k) {
                int step = k - l;
                residual += alpha[l - 1] * history[p][step];
                for (int i = 0; i < L; i++) {
                    pastWeights[i] += alpha[l - 1] * historyPastWeights[p][step][i];
                }
                double[] earlier = historyInnovationWeights[p][step];
                for (int i = 0; i < earlier.length; i++) {
                    innovationWeights[i] += alpha[l - 1] * earlier[i];
                }
            } else {
                int lag = l - k; // 1 = the last training time
                residual += alpha[l - 1] * pastResiduals[p][lag - 1];
                pastWeights[lag - 1] += alpha[l - 1];
            }
        }
        history[p] = append(history[p], residual);
        historyPastWeights[p] = append(historyPastWeights[p], pastWeights);
        historyInnovationWeights[p] = append(historyInnovationWeights[p], innovationWeights);
        return residual;
    }

    /** The variance of the residual forecast last at location p. */
    private double forecastVariance(int p) {
        int k = history[p].length - 1;
        double[] innovations = historyInnovationWeights[p][k];
        double[] past = historyPastWeights[p][k];
        double variance = 0;
        for (double w : innovations) {
            variance += w * w * c00[p];
        }
        for (double w : past) {
            variance += w * w * krigingVariance[p];
        }
        return variance;
    }

    private static double[] append(double[] values, double value) {
        double[] result = java.util.Arrays.copyOf(values, values.length + 1);
        result[values.length] = value;
        return result;
    }

    private static double[][] append(double[][] values, double[] value) {
        double[][] result = java.util.Arrays.copyOf(values, values.length + 1);
        result[values.length] = value;
        return result;
    }
}
