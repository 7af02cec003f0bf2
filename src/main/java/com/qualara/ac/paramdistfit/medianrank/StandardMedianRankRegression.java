package com.qualara.ac.paramdistfit.medianrank;

import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.MedianRankEstimation;
import com.qualara.ac.paramdistfit.enums.MethodToObtainMedianRank;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.distribution.BetaDistribution;

/**
 * Median rank regression of failure times: the mean order number of each distinct failure time
 * (Johnson's adjustment for the censored records before it), its median rank (Bernard's
 * approximation or the median of the beta distribution of that order statistic), and the
 * straight line through the failure times and median ranks transformed so that the distribution
 * is linear in them, fitted by least squares (Y on X, or X on Y), whose slope and intercept give
 * the parameters: Weibull scale and shape, exponential scale, lognormal and log-logistic location
 * and scale (of the log time).
 */
public class StandardMedianRankRegression {

    private final PDFSettings settings;
    private final DistributionType distType;

    private double[] failureTimes = new double[0];
    private double[] failureWeights = new double[0];
    private double[] mons = new double[0];
    private double sampleSize = 0;
    private double[] medianRanks = new double[0];
    private double[] rankRegressionX = new double[0];
    private double[] rankRegressionY = new double[0];
    private double slope = Double.NaN;
    private double intercept = Double.NaN;
    private double corrCoeff = Double.NaN;
    private double[] params;

    public StandardMedianRankRegression(PDFSettings settings, DistributionType distType) {
        this.settings = settings;
        this.distType = distType;
        params = missing(distType == DistributionType.EXPONENTIAL ? 1 : 2);
    }

    private static double[] missing(int n) {
        double[] result = new double[n];
        for (int i = 0; i < n; i++) {
            result[i] = MissingValue.getMissing();
        }
        return result;
    }

    /**
     * Mean order numbers of data with failures and right-censored records: at each distinct time
     * (failures before censorings) every failure adds (N + 1 - previous) / (1 + n), n the weight
     * still at risk at the time.
     */
    public void computeMON(double[] uncensored, double[] rightCensored, double[] timePoints) {
        double total = 0;
        for (int i = 0; i < timePoints.length; i++) {
            total += uncensored[i] + rightCensored[i];
        }
        List<double[]> rows = new ArrayList<double[]>();
        double remaining = total;
        double previous = 0;
        for (int i = 0; i < timePoints.length; i++) {
            if (uncensored[i] > 0) {
                previous += uncensored[i] * (total + 1 - previous) / (1 + remaining);
                rows.add(new double[] { timePoints[i], uncensored[i], previous });
            }
            remaining -= uncensored[i] + rightCensored[i];
        }
        setRows(rows, total);
    }

    /**
     * Mean order numbers of failures only, grouped by time: the cumulative frequencies.
     */
    public void computeMON(double[] frequencies, double[] times) {
        List<double[]> rows = new ArrayList<double[]>();
        double previous = 0;
        for (int i = 0; i < times.length; i++) {
            previous += frequencies[i];
            rows.add(new double[] { times[i], frequencies[i], previous });
        }
        setRows(rows, previous);
    }

    private void setRows(List<double[]> rows, double total) {
        int n = rows.size();
        failureTimes = new double[n];
        failureWeights = new double[n];
        mons = new double[n];
        for (int i = 0; i < n; i++) {
            failureTimes[i] = rows.get(i)[0];
            failureWeights[i] = rows.get(i)[1];
            mons[i] = rows.get(i)[2];
        }
        sampleSize = total;
    }

    /**
     * Sets mean order numbers computed elsewhere, with their times, frequencies and sample size.
     */
    public void setMONs(double[] mons, double[] times, double[] frequencies, double sampleSize) {
        this.mons = mons.clone();
        this.failureTimes = times.clone();
        this.failureWeights = frequencies.clone();
        this.sampleSize = sampleSize;
    }

    /**
     * The median rank of each mean order number i of n: (i - 0.3) / (n + 0.4), or the median of
     * Beta(i, n - i + 1).
     */
    public void estimateMedianRanks() {
        medianRanks = new double[mons.length];
        for (int i = 0; i < mons.length; i++) {
            double order = mons[i];
            if (getMREstMethod() == MethodToObtainMedianRank.BETAFDISTRIBUTION && order > 0
                    && sampleSize - order + 1 > 0) {
                medianRanks[i] = new BetaDistribution(order, sampleSize - order + 1).inverseCumulativeProbability(0.5);
            } else {
                medianRanks[i] = (order - 0.3) / (sampleSize + 0.4);
            }
        }
    }

    /**
     * Fits the line and sets the parameters; they stay missing with fewer than two points or a
     * line that does not rise.
     */
    public void estimateDistParams() {
        List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i < medianRanks.length; i++) {
            double f = medianRanks[i];
            double t = failureTimes[i];
            if (!(f > 0 && f < 1 && t > 0)) {
                continue;
            }
            double x;
            double y;
            switch (distType) {
                case EXPONENTIAL:
                    x = t;
                    y = -Math.log(1 - f);
                    break;
                case LOGNORMAL:
                    x = Math.log(t);
                    y = DistributionFunctions.idfStdNorm(f);
                    break;
                case LOGLOGISTIC:
                    x = Math.log(t);
                    y = Math.log(f / (1 - f));
                    break;
                default:
                    x = Math.log(t);
                    y = Math.log(-Math.log(1 - f));
                    break;
            }
            points.add(new double[] { x, y, failureWeights[i] > 0 ? failureWeights[i] : 1 });
        }
        int n = points.size();
        rankRegressionX = new double[n];
        rankRegressionY = new double[n];
        double sw = 0, sx = 0, sy = 0;
        for (int i = 0; i < n; i++) {
            double[] p = points.get(i);
            rankRegressionX[i] = p[0];
            rankRegressionY[i] = p[1];
            sw += p[2];
            sx += p[2] * p[0];
            sy += p[2] * p[1];
        }
        boolean throughOrigin = distType == DistributionType.EXPONENTIAL;
        double mx = throughOrigin ? 0 : sx / sw;
        double my = throughOrigin ? 0 : sy / sw;
        double sxx = 0, syy = 0, sxy = 0;
        for (double[] p : points) {
            sxx += p[2] * (p[0] - mx) * (p[0] - mx);
            syy += p[2] * (p[1] - my) * (p[1] - my);
            sxy += p[2] * (p[0] - mx) * (p[1] - my);
        }
        params = missing(params.length);
        if (n < 2 || sxx <= 0 || syy <= 0) {
            return;
        }
        corrCoeff = sxy / Math.sqrt(sxx * syy);
        // b and a: the line y = a + b x the parameters come from.
        double b;
        if (settings.getMedianRankEstimationMethod() == MedianRankEstimation.RRX) {
            slope = sxy / syy;
            intercept = mx - slope * my;
            b = 1 / slope;
        } else {
            slope = sxy / sxx;
            intercept = my - slope * mx;
            b = slope;
        }
        double a = my - b * mx;
        if (!(b > 0)) {
            return;
        }
        switch (distType) {
            case EXPONENTIAL:
                params = new double[] { 1 / b };
                break;
            case LOGNORMAL:
            case LOGLOGISTIC:
                params = new double[] { -a / b, 1 / b };
                break;
            default:
                params = new double[] { Math.exp(-a / b), b };
                break;
        }
    }

    public double[] getParams() {
        return params;
    }

    public double[] getMONs() {
        return mons;
    }

    public double[] getMedianRanks() {
        return medianRanks;
    }

    public double[] getFailureTimes() {
        return failureTimes;
    }

    public MethodToObtainMedianRank getMREstMethod() {
        return settings.getObtainMedianRankMethod();
    }

    public double[] getRankRegressionX() {
        return rankRegressionX;
    }

    public double[] getRankRegressionY() {
        return rankRegressionY;
    }

    public double getCorrCoeff() {
        return corrCoeff;
    }

    public double getRSquared() {
        return corrCoeff * corrCoeff;
    }

    /**
     * Slope of the fitted line: of Y on X, or with RRX of X on Y.
     */
    public double getSlope() {
        return slope;
    }

    public double getIntercept() {
        return intercept;
    }
}
