package com.qualara.ac.paramregresmodel.accumstats.rltmodel;

import com.qualara.ac.paramregresmodel.accumstats.RLTDistFunc;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

/**
 * Gamma frailty with a lognormal baseline for the recurrent times of one subject: with the
 * intervals (t1, t2], d events, frailty variance theta and the lognormal survivor
 * S(t) = 1 - Phi((log t - gamma) / sigma), the subject's log-likelihood is
 * sum over events of log h(t2) + d log theta + lgamma(1/theta + d) - lgamma(1/theta)
 * - (1/theta + d) log(1 + theta sum log(S(t1) / S(t2))).
 * The derivatives are taken in the linear predictor gamma (intercept slot 0, covariate slots
 * index[i]), in log sigma (second-to-last slot) and in log theta (last slot), the scales the
 * estimation works on (the controller takes exp of both), by central differences of the
 * log-likelihood.
 */
public class RLTGammaLogNormal extends RLTDistFunc {

    private static final double STEP = 1e-4;

    private int[] status;
    private double[] t1;
    private double[] t2;
    private double sigma;
    private double theta;
    private double gamma;
    private int[] index;
    private double[] values;
    private double tolerance;

    @Override
    public void update(int[] status, CCBitSet redun, double[] t1, double[] t2, double sigma, double theta,
            double gamma, int[] nonZeroInds, double[] nonZeroVals, double tolerance) {
        this.status = status;
        this.t1 = t1;
        this.t2 = t2;
        this.sigma = sigma;
        this.theta = theta;
        this.gamma = gamma;
        this.index = nonZeroInds;
        this.values = nonZeroVals;
        this.tolerance = tolerance;
    }

    private double logSurvivor(double t, double g, double s) {
        double value = FuncCompUtil.logNormalFunctionS(t, g, s);
        return Math.log(value == 0 ? tolerance : value);
    }

    /** The log-likelihood at linear predictor g, log sigma ls and log theta lt. */
    private double ll(double g, double ls, double lt) {
        double s = Math.exp(ls);
        double th = Math.exp(lt);
        int events = 0;
        double logHazards = 0;
        double cumHazard = 0;
        for (int i = 0; i < t2.length; i++) {
            if (status[i] != 0) {
                events += status[i];
                double t = t2[i] == 0 ? tolerance : t2[i];
                logHazards += status[i] * Math.log(FuncCompUtil.logNormalFunctionH(t, g, s));
            }
            cumHazard += logSurvivor(t1[i], g, s) - logSurvivor(t2[i], g, s);
        }
        return logHazards + events * Math.log(th) + DistributionFunctions.spssdnlgam(1 / th + events)
                - DistributionFunctions.spssdnlgam(1 / th) - (1 / th + events) * Math.log(1 + th * cumHazard);
    }

    private double ll(double[] p) {
        return ll(p[0], p[1], p[2]);
    }

    private double[] point() {
        return new double[] { gamma, Math.log(sigma), Math.log(theta) };
    }

    @Override
    public double computeLL() {
        return ll(gamma, Math.log(sigma), Math.log(theta));
    }

    /** d ll / d p[k] for k = 0 (gamma), 1 (log sigma), 2 (log theta). */
    private double first(int k) {
        double[] plus = point();
        double[] minus = point();
        plus[k] += STEP;
        minus[k] -= STEP;
        return (ll(plus) - ll(minus)) / (2 * STEP);
    }

    private double second(int k, int l) {
        if (k == l) {
            double[] plus = point();
            double[] minus = point();
            plus[k] += STEP;
            minus[k] -= STEP;
            return (ll(plus) - 2 * ll(point()) + ll(minus)) / (STEP * STEP);
        }
        double sum = 0;
        for (int a = -1; a <= 1; a += 2) {
            for (int b = -1; b <= 1; b += 2) {
                double[] p = point();
                p[k] += a * STEP;
                p[l] += b * STEP;
                sum += a * b * ll(p);
            }
        }
        return sum / (4 * STEP * STEP);
    }

    /** Slot of design entry i: the intercept at 0, covariate entries at index[i]. */
    private int slot(int i) {
        return i == 0 ? 0 : index[i];
    }

    private double value(int i) {
        return i == 0 ? 1.0 : values[i];
    }

    @Override
    public void computeGradient(double[] gradient) {
        double dGamma = first(0);
        for (int i = 0; i < index.length; i++) {
            gradient[slot(i)] += dGamma * value(i);
        }
        gradient[gradient.length - 2] += first(1);
        gradient[gradient.length - 1] += first(2);
    }

    private static void add(DenseSymMatrix hessian, int i, int j, double value) {
        hessian.setElem(i, j, hessian.getElem(i, j) + value);
    }

    @Override
    public void computeHessian(DenseSymMatrix hessian) {
        int n = hessian.getNRows();
        int sigmaSlot = n - 2;
        int thetaSlot = n - 1;
        double gg = second(0, 0);
        double gs = second(0, 1);
        double gt = second(0, 2);
        for (int i = 0; i < index.length; i++) {
            for (int j = 0; j <= i; j++) {
                add(hessian, slot(i), slot(j), gg * value(i) * value(j));
            }
            add(hessian, sigmaSlot, slot(i), gs * value(i));
            add(hessian, thetaSlot, slot(i), gt * value(i));
        }
        add(hessian, sigmaSlot, sigmaSlot, second(1, 1));
        add(hessian, thetaSlot, sigmaSlot, second(1, 2));
        add(hessian, thetaSlot, thetaSlot, second(2, 2));
    }
}
