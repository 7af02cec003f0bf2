package com.qualara.ac.paramregresmodel.accumstats.aftmodel;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.paramregresmodel.accumstats.AFTDistFunc;
import com.qualara.ac.paramregresmodel.base.FuncUpdateGradientAndHessian;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

/**
 * An accelerated failure-time model whose log time is a location-scale variable: with
 * z = (log t - mu) / sigma and sigma = tau^2, a failure contributes log f0(z) - log sigma, a right
 * censored time log S0(z), a left censored one log(1 - S0(z)) and an interval censored one
 * log(S0(z1) - S0(z2)); a truncation time z subtracts log S0(z). The derivatives of every term
 * in mu (the intercept and covariate slots) and in tau (the scale slot of the stratum) follow
 * from the chain rule: dz/dmu = -1/sigma, dz/dsigma = -z/sigma, dsigma/dtau = 2 tau.
 * Subclasses give the standard density f0, its derivative and the survivor function S0.
 */
public abstract class AFTLocationScale extends AFTDistFunc {

    /** Replaces a zero likelihood so that its log stays finite. */
    protected double tolerance = Double.MIN_VALUE;

    protected AFTLocationScale(double tolerance, int strataOffset) {
        super(strataOffset);
        this.tolerance = tolerance;
    }

    /** log f0(z) */
    protected abstract double logDensity0(double z);

    /** f0(z) */
    protected abstract double density0(double z);

    /** f0'(z) */
    protected abstract double density0Deriv(double z);

    /** S0(z) */
    protected abstract double survivor0(double z);

    /** log S0(z) */
    protected abstract double logSurvivor0(double z);

    /** (log f0)'(z) */
    protected abstract double logDensity0Deriv(double z);

    /** (log f0)''(z) */
    protected abstract double logDensity0Deriv2(double z);

    /** (log S0)'(z) = -f0(z)/S0(z) */
    protected abstract double logSurvivor0Deriv(double z);

    /** (log S0)''(z) */
    protected abstract double logSurvivor0Deriv2(double z);

    @Override
    public double getLL(StatusType status, double epsilon, double eta, double tau, double freq, double taui,
            double expEpsilon, double expEta, double expTaui, double tolerance) {
        double sigma = tau * tau;
        double ll = 0;
        if (status == StatusType.Failure) {
            ll = logDensity0(epsilon) - Math.log(sigma);
        } else if (status == StatusType.RightCensored) {
            ll = logSurvivor0(epsilon);
        } else if (status == StatusType.LeftCensored) {
            ll = Math.log(1 - survivor0(eta));
        } else if (status == StatusType.IntervalCensored) {
            ll = Math.log(survivor0(epsilon) - survivor0(eta));
        }
        if (Double.isInfinite(ll) || Double.isNaN(ll)) {
            ll = Math.log(tolerance);
        }
        ll *= freq;
        if (!MissingValue.isMissing(taui)) {
            ll -= logSurvivor0(taui) * freq;
        }
        return ll;
    }

    /**
     * The derivatives in (mu, sigma) of the record's log-likelihood: {d/dmu, d/dsigma, d2/dmu2,
     * d2/dmu dsigma, d2/dsigma2}.
     */
    protected double[] derivatives(StatusType status, double epsilon, double eta, double sigma, double taui) {
        double[] d = new double[5];
        if (status == StatusType.Failure) {
            addSingle(d, epsilon, logDensity0Deriv(epsilon), logDensity0Deriv2(epsilon), sigma, 1);
            d[1] -= 1 / sigma;
            d[4] += 1 / (sigma * sigma);
        } else if (status == StatusType.RightCensored) {
            addSingle(d, epsilon, logSurvivor0Deriv(epsilon), logSurvivor0Deriv2(epsilon), sigma, 1);
        } else if (status == StatusType.LeftCensored) {
            double f = 1 - survivor0(eta);
            if (f <= 0) {
                f = tolerance;
            }
            double r = density0(eta) / f;
            addSingle(d, eta, r, density0Deriv(eta) / f - r * r, sigma, 1);
        } else if (status == StatusType.IntervalCensored) {
            addInterval(d, epsilon, eta, sigma);
        }
        if (!MissingValue.isMissing(taui)) {
            addSingle(d, taui, logSurvivor0Deriv(taui), logSurvivor0Deriv2(taui), sigma, -1);
        }
        return d;
    }

    /** Adds sign times the derivatives of a term h(z) with h' and h'' given. */
    private static void addSingle(double[] d, double z, double h1, double h2, double sigma, double sign) {
        double s2 = sigma * sigma;
        d[0] += sign * (-h1 / sigma);
        d[1] += sign * (-z * h1 / sigma);
        d[2] += sign * (h2 / s2);
        d[3] += sign * ((h1 + z * h2) / s2);
        d[4] += sign * ((2 * z * h1 + z * z * h2) / s2);
    }

    /** Adds the derivatives of log(S0(z1) - S0(z2)). */
    private void addInterval(double[] d, double z1, double z2, double sigma) {
        double a = survivor0(z1) - survivor0(z2);
        if (a <= 0) {
            a = tolerance;
        }
        double s2 = sigma * sigma;
        double f1 = density0(z1), f2 = density0(z2);
        double g1 = density0Deriv(z1), g2 = density0Deriv(z2);
        double aMu = (f1 - f2) / sigma;
        double aSigma = (z1 * f1 - z2 * f2) / sigma;
        double aMuMu = -(g1 - g2) / s2;
        double aMuSigma = -((z1 * g1 + f1) - (z2 * g2 + f2)) / s2;
        double aSigmaSigma = -((2 * z1 * f1 + z1 * z1 * g1) - (2 * z2 * f2 + z2 * z2 * g2)) / s2;
        d[0] += aMu / a;
        d[1] += aSigma / a;
        d[2] += aMuMu / a - aMu * aMu / (a * a);
        d[3] += aMuSigma / a - aMu * aSigma / (a * a);
        d[4] += aSigmaSigma / a - aSigma * aSigma / (a * a);
    }

    @Override
    public void update1stDeriv(StatusType status, CCBitSet redun, int[] index, double[] values, double epsilon,
            double eta, double tau, double[] gradient, int strataIndex, double freq, double taui, double expEpsilon,
            double expEta, double expTaui) {
        double[] d = derivatives(status, epsilon, eta, tau * tau, taui);
        double weight = d[0] * freq;
        FuncUpdateGradientAndHessian.update1stDerivForIntercept(gradient, weight, strataIndex);
        FuncUpdateGradientAndHessian.update1stDeriveForAlpha(redun, index, values, gradient, weight, strataOffset);
        FuncUpdateGradientAndHessian.update1stDeriveForTau(gradient, 2 * tau * d[1] * freq, strataOffset,
                strataIndex);
    }

    @Override
    public void update2ndDeriv(StatusType status, CCBitSet redun, int[] index, double[] values, double epsilon,
            double eta, double tau, DenseSymMatrix hessian, int strataIndex, double freq, double taui,
            double expEpsilon, double expEta, double expTaui) {
        double[] d = derivatives(status, epsilon, eta, tau * tau, taui);
        double weight = d[2] * freq;
        FuncUpdateGradientAndHessian.updateForIntercept(hessian, weight, strataIndex);
        FuncUpdateGradientAndHessian.updateForAlpha(hessian.getMatrix(), index, redun, values, weight, strataOffset);
        FuncUpdateGradientAndHessian.updateInterceptAndAlpha(hessian.getMatrix(), index, redun, values, weight,
                strataOffset, strataIndex);
        weight = 2 * tau * d[3] * freq;
        FuncUpdateGradientAndHessian.updateForInterceptAndTau(hessian, weight, strataOffset, strataIndex);
        FuncUpdateGradientAndHessian.updateForAlphaAndTau(hessian, redun, index, values, weight, strataOffset,
                strataIndex);
        weight = (4 * tau * tau * d[4] + 2 * d[1]) * freq;
        FuncUpdateGradientAndHessian.updateForTau(hessian, weight, strataOffset, strataIndex);
    }

    @Override
    public double getDensityFunction(double epsilon, double expEpsilon, double tau) {
        return density0(epsilon) / (tau * tau);
    }
}
