package com.qualara.ac.km.shared;

import com.qualara.ac.aclifetime.dp.mr.km.KMTimePointsCollector;
import com.qualara.ac.aclifetime.shared.LifeTimeBaseSummary;

import java.util.Arrays;

/**
 * The survival distribution of one stratum and group with the counts of its records: a
 * Kaplan-Meier estimate, one row per failure time and per censoring time, or a life table, one
 * row per interval.
 */
public class KMLTStrataGroupSummary extends LifeTimeBaseSummary {

    private static final long serialVersionUID = 1L;

    private double[] timePoints;
    private double[] survival;
    private double[] stdErrSurvival;
    private double[] pK;
    private double[] cumHazard;
    private double[] hazardRate;
    private double[] stdHazardRate;
    private double[] probDensity;
    private double[] stdErrProbDensity;
    private double[] nCensored;
    private double[] nUnCensored;
    private double[] entering;
    private double[] percentiles;
    private double[] stdErrPercentiles;
    private double meanSurvivalTime = Double.NaN;

    /**
     * The Kaplan-Meier estimate of the times of collector, whose survival table is built:
     * S(t) = S(t-) (1 - d/n) at each failure time, with Greenwood's standard error
     * S(t) sqrt(sum d/(n (n - d))), the cumulative hazard -ln S(t), the percentiles (the first time
     * the survival falls to 1 - p/100 or below) and the mean survival time restricted to the
     * largest time.
     */
    public static KMLTStrataGroupSummary kaplanMeier(KMTimePointsCollector collector, double[] percentileList) {
        KMLTStrataGroupSummary summary = new KMLTStrataGroupSummary();
        double[] time = collector.getTime();
        double[] atRisk = collector.getExposedToRisk();
        double[] events = collector.getEvents();
        int n = time.length;
        summary.timePoints = time.clone();
        summary.survival = new double[n];
        summary.stdErrSurvival = new double[n];
        summary.pK = new double[n];
        summary.cumHazard = new double[n];
        summary.nCensored = collector.getWithdrawn().clone();
        summary.nUnCensored = events.clone();
        double s = 1;
        double greenwood = 0;
        double mean = 0;
        double previousTime = 0;
        double previousS = 1;
        for (int i = 0; i < n; i++) {
            double p = 1;
            if (events[i] > 0) {
                p = 1 - events[i] / atRisk[i];
                mean += previousS * (time[i] - previousTime);
                previousTime = time[i];
                s *= p;
                previousS = s;
                greenwood += atRisk[i] > events[i] ? events[i] / (atRisk[i] * (atRisk[i] - events[i])) : 0;
            }
            summary.survival[i] = s;
            summary.pK[i] = p;
            summary.stdErrSurvival[i] = s * Math.sqrt(greenwood);
            summary.cumHazard[i] = s > 0 ? -Math.log(s) : Double.POSITIVE_INFINITY;
        }
        if (n > 0) {
            mean += previousS * (time[n - 1] - previousTime);
            summary.setMaxtime(time[n - 1]);
        }
        summary.meanSurvivalTime = mean;
        summary.percentiles = new double[percentileList.length];
        summary.stdErrPercentiles = new double[percentileList.length];
        for (int k = 0; k < percentileList.length; k++) {
            summary.percentiles[k] = Double.NaN;
            summary.stdErrPercentiles[k] = Double.NaN;
            double level = 1 - percentileList[k] / 100.0;
            for (int i = 0; i < n; i++) {
                if (events[i] > 0 && summary.survival[i] <= level + 1e-12) {
                    summary.percentiles[k] = time[i];
                    break;
                }
            }
        }
        return summary;
    }

    /**
     * The life table of intervals starting at starts (the last one open), with the weight entering
     * each interval by truncation, the events and the withdrawals of each and the total weight:
     * entering n(i) = n(i-1) - d(i-1) - w(i-1) + e(i), exposed r = n - w/2, proportion surviving
     * p = 1 - d/r, cumulative survival at the end of each interval with Greenwood's error, the
     * probability density and the hazard rate at its middle with their errors, and the
     * percentiles interpolated within the intervals.
     */
    public static KMLTStrataGroupSummary lifeTable(double[] starts, double[] truncEntering, double[] events,
            double[] withdrawn, double totalWeight, double[] percentileList) {
        KMLTStrataGroupSummary summary = new KMLTStrataGroupSummary();
        int n = starts.length;
        summary.timePoints = starts.clone();
        summary.entering = new double[n];
        summary.survival = new double[n];
        summary.stdErrSurvival = new double[n];
        summary.pK = new double[n];
        summary.cumHazard = new double[n];
        summary.hazardRate = new double[n];
        summary.stdHazardRate = new double[n];
        summary.probDensity = new double[n];
        summary.stdErrProbDensity = new double[n];
        summary.nCensored = withdrawn.clone();
        summary.nUnCensored = events.clone();
        double truncated = 0;
        for (double e : truncEntering) {
            truncated += e;
        }
        double entering = totalWeight - truncated;
        double s = 1;
        double greenwood = 0;
        for (int i = 0; i < n; i++) {
            entering += truncEntering[i];
            double width = i + 1 < n ? starts[i + 1] - starts[i] : Double.NaN;
            double exposed = entering - withdrawn[i] / 2;
            double q = exposed > 0 ? events[i] / exposed : 0;
            double p = 1 - q;
            double previousS = s;
            double previousGreenwood = greenwood;
            s *= p;
            greenwood += exposed > 0 && p > 0 ? q / (exposed * p) : 0;
            summary.entering[i] = entering;
            summary.pK[i] = p;
            summary.survival[i] = s;
            summary.stdErrSurvival[i] = s * Math.sqrt(greenwood);
            summary.cumHazard[i] = s > 0 ? -Math.log(s) : Double.POSITIVE_INFINITY;
            summary.probDensity[i] = (previousS - s) / width;
            summary.stdErrProbDensity[i] = q > 0 ? previousS * q / width
                    * Math.sqrt(previousGreenwood + p / (exposed * q)) : 0;
            double hazard = 2 * q / (width * (1 + p));
            summary.hazardRate[i] = hazard;
            summary.stdHazardRate[i] = q > 0 ? hazard * Math.sqrt((1 - Math.pow(width * hazard / 2, 2)) / (exposed * q)) : 0;
            entering -= events[i] + withdrawn[i];
        }
        summary.setMaxtime(n > 0 ? starts[n - 1] : Double.NaN);
        summary.percentiles = new double[percentileList.length];
        summary.stdErrPercentiles = new double[percentileList.length];
        Arrays.fill(summary.stdErrPercentiles, Double.NaN);
        for (int k = 0; k < percentileList.length; k++) {
            summary.percentiles[k] = Double.NaN;
            double level = 1 - percentileList[k] / 100.0;
            double previousS = 1;
            for (int i = 0; i + 1 < n; i++) {
                if (summary.survival[i] <= level && previousS > level) {
                    double width = starts[i + 1] - starts[i];
                    summary.percentiles[k] = starts[i] + width * (previousS - level) / (previousS - summary.survival[i]);
                    break;
                }
                previousS = summary.survival[i];
            }
        }
        return summary;
    }

    public double[] getTimePoints() {
        return timePoints;
    }

    public double[] getSurvival() {
        return survival;
    }

    public double[] getStdErrSurvival() {
        return stdErrSurvival;
    }

    public double[] getpK() {
        return pK;
    }

    public double[] getCumHazard() {
        return cumHazard;
    }

    public double[] getHazardRate() {
        return hazardRate;
    }

    public double[] getStdHazardRate() {
        return stdHazardRate;
    }

    public double[] getProbDensity() {
        return probDensity;
    }

    public double[] getStdErrProbDensity() {
        return stdErrProbDensity;
    }

    public double[] getnCensored() {
        return nCensored;
    }

    public double[] getnUnCensored() {
        return nUnCensored;
    }

    public double[] getEntering() {
        return entering;
    }

    public double[] getPercentiles() {
        return percentiles;
    }

    public double[] getStdErrPercentiles() {
        return stdErrPercentiles;
    }

    public double getMeanSurvivalTime() {
        return meanSurvivalTime;
    }
}
