package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.aclifetime.dp.base.DPUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Log-likelihood, gradient and Hessian of a lifetime distribution whose log time is of a
 * location-scale family, y = ln t = mu + sigma w with w standard (smallest extreme value for the
 * Weibull and exponential, normal for the lognormal, logistic for the log-logistic), over records
 * &lt;T1, T2, Freq, Status&gt; (failure at T1, right censored at T1, left censored at T2, interval
 * censored between T1 and T2). The parameters are transformed: mu and tau with sigma = tau^2, or
 * for the exponential (sigma = 1) mu alone. Indicator 0 sums the log-likelihood, 2 also its
 * gradient and Hessian, 3 the log-likelihood at each step-halving point.
 */
public abstract class PDFLocationScaleAccumStats extends BaseOptAccumStats
        implements ACSerializable, Mergeable<PDFLocationScaleAccumStats>, PDFTruncateUpdatable {

    private boolean hasTruncationVar = false;

    protected PDFLocationScaleAccumStats() {
    }

    protected PDFLocationScaleAccumStats(double[] estParams, int accumStatsIndicator, boolean hasTruncation) {
        super(estParams.length, accumStatsIndicator);
        setEstParams(estParams);
        this.hasTruncationVar = hasTruncation;
    }

    /** ln of the standard survival function S0(w) = P(W > w). */
    protected abstract double lnSurvival(double w);

    /** S0(w). */
    protected abstract double survival(double w);

    /** The standard density f0(w). */
    protected abstract double density(double w);

    /** The hazard f0(w)/S0(w). */
    protected abstract double hazard(double w);

    /** The derivative of the hazard. */
    protected abstract double hazardDeriv(double w);

    /** ln f0(w). */
    protected abstract double lnDensity(double w);

    /** d ln f0(w) / dw. */
    protected abstract double lnDensityDeriv(double w);

    /** d2 ln f0(w) / dw2. */
    protected abstract double lnDensityDeriv2(double w);

    @Override
    public boolean update(double[] record) {
        return update(record, record[2]);
    }

    @Override
    public boolean update(double[] record, double weight) {
        if (!(weight > 0)) {
            return false;
        }
        accumWeight += weight;
        StatusType status = StatusType.fromInt((int) record[3]);
        if (hasTruncationVar && status != StatusType.Failure && status != StatusType.RightCensored) {
            return true;
        }
        switch (status) {
            case Failure:
                add(StatusType.Failure, record[0], Double.NaN, weight);
                break;
            case RightCensored:
                add(StatusType.RightCensored, record[0], Double.NaN, weight);
                break;
            case LeftCensored:
                add(StatusType.LeftCensored, record[1], Double.NaN, weight);
                break;
            case IntervalCensored:
                add(StatusType.IntervalCensored, record[0], record[1], weight);
                break;
            default:
                break;
        }
        if (hasTruncationVar && record[1] > 0) {
            updateForTruncateField(record[1], weight);
        }
        return true;
    }

    /**
     * Conditions the likelihood of freq records on surviving to t: subtracts freq ln S(t).
     */
    @Override
    public void updateForTruncateField(double t, double freq) {
        add(StatusType.None, t, Double.NaN, freq);
    }

    /**
     * Adds freq times a record's term; status None stands for a truncation term.
     */
    private void add(StatusType status, double t1, double t2, double freq) {
        if (accumStatsIndicator == 3) {
            for (int i = 0; i < nStepHalvings && i < objFunSHValues.length; i++) {
                double[] p = estParamsCur.clone();
                double coef = initStep * Math.pow(0.5, i);
                for (int j = 0; j < p.length; j++) {
                    p[j] += coef * estParamsChg[j];
                }
                objFunSHValues[i] += freq * evaluate(status, t1, t2, p, false);
            }
            return;
        }
        currentWeight = freq;
        objFun += freq * evaluate(status, t1, t2, estParams, accumStatsIndicator != 0);
    }

    private double mu(double[] p) {
        return p[0];
    }

    private double sigma(double[] p) {
        return p.length > 1 ? p[1] * p[1] : 1.0;
    }

    /**
     * The log-likelihood of one record at parameters p; with derivatives, its gradient and Hessian
     * (in mu, sigma, then by the chain rule in mu, tau) are added, times the weight the caller
     * gives, through addDerivatives.
     */
    private double evaluate(StatusType status, double t1, double t2, double[] p, boolean derivatives) {
        double mu = mu(p);
        double sigma = sigma(p);
        double y1 = Math.log(t1);
        double z1 = (y1 - mu) / sigma;
        double ll;
        // L_mu, L_sigma, L_mumu, L_musigma, L_sigmasigma
        double[] d = new double[5];
        switch (status) {
            case Failure: {
                ll = lnDensity(z1) - Math.log(sigma) - y1;
                if (derivatives) {
                    double g1 = lnDensityDeriv(z1);
                    double g2 = lnDensityDeriv2(z1);
                    chain(d, g1, g2, z1, sigma);
                    d[1] -= 1 / sigma;
                    d[4] += 1 / (sigma * sigma);
                }
                break;
            }
            case RightCensored:
            case None: {
                double sign = status == StatusType.None ? -1 : 1;
                ll = sign * lnSurvival(z1);
                if (derivatives) {
                    chain(d, -sign * hazard(z1), -sign * hazardDeriv(z1), z1, sigma);
                }
                break;
            }
            case LeftCensored: {
                double a = 1 - survival(z1);
                ll = Math.log(a);
                if (derivatives) {
                    double f = density(z1);
                    addLogA(d, a, new double[] { z1 }, new double[] { f }, new double[] { f * lnDensityDeriv(z1) },
                            sigma);
                }
                break;
            }
            case IntervalCensored: {
                double z2 = (Math.log(t2) - mu) / sigma;
                double a = survival(z1) - survival(z2);
                ll = Math.log(a);
                if (derivatives) {
                    double f1 = density(z1);
                    double f2 = density(z2);
                    addLogA(d, a, new double[] { z1, z2 }, new double[] { -f1, f2 },
                            new double[] { -f1 * lnDensityDeriv(z1), f2 * lnDensityDeriv(z2) }, sigma);
                }
                break;
            }
            default:
                return 0;
        }
        if (derivatives) {
            addDerivatives(d, p);
        }
        return ll;
    }

    /**
     * Derivatives in (mu, sigma) of L(z) from dL/dz = l1 and d2L/dz2 = l2.
     */
    private static void chain(double[] d, double l1, double l2, double z, double sigma) {
        double zm = -1 / sigma;
        double zs = -z / sigma;
        d[0] += l1 * zm;
        d[1] += l1 * zs;
        d[2] += l2 * zm * zm;
        d[3] += l2 * zm * zs + l1 / (sigma * sigma);
        d[4] += l2 * zs * zs + l1 * 2 * z / (sigma * sigma);
    }

    /**
     * Derivatives of L = ln A, A a sum of survival terms in z[k] with dA/dz[k] = a1[k] and
     * d2A/dz[k]2 = a2[k].
     */
    private static void addLogA(double[] d, double a, double[] z, double[] a1, double[] a2, double sigma) {
        double[] ad = new double[5];
        for (int k = 0; k < z.length; k++) {
            chain(ad, a1[k], a2[k], z[k], sigma);
        }
        d[0] += ad[0] / a;
        d[1] += ad[1] / a;
        d[2] += ad[2] / a - ad[0] * ad[0] / (a * a);
        d[3] += ad[3] / a - ad[0] * ad[1] / (a * a);
        d[4] += ad[4] / a - ad[1] * ad[1] / (a * a);
    }

    /**
     * Adds the derivatives of one record, weighted, in the estimated parameters: (mu) alone when
     * sigma is fixed, else (mu, tau) with sigma = tau^2.
     */
    private void addDerivatives(double[] d, double[] p) {
        double w = currentWeight;
        double[] h = hessian.getMatrix();
        if (nEstParams == 1) {
            gradient[0] += w * d[0];
            h[0] += w * d[2];
            return;
        }
        double tau = p[1];
        gradient[0] += w * d[0];
        gradient[1] += w * 2 * tau * d[1];
        h[0] += w * d[2];
        h[1] += w * 2 * tau * d[3];
        h[2] += w * (4 * tau * tau * d[4] + 2 * d[1]);
    }

    /** The weight of the record whose derivatives are being added. */
    private double currentWeight = 1;

    @Override
    public void reset(int accumStatsIndicator) {
        super.reset(accumStatsIndicator);
        if (hessian == null) {
            hessian = new DenseSymMatrix(nEstParams);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(objFun);
        dataOutput.writeInt(nEstParams);
        dataOutput.writeDouble(accumWeight);
        ACSerializationUtils.writeDoubleArray(gradient, dataOutput);
        dataOutput.writeBoolean(hessian != null);
        if (hessian != null) {
            hessian.writeObject(dataOutput);
        }
        ACSerializationUtils.writeDoubleArray(objFunSHValues, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        objFun = dataInput.readDouble();
        nEstParams = dataInput.readInt();
        accumWeight = dataInput.readDouble();
        gradient = ACSerializationUtils.readDoubleArray(dataInput);
        if (dataInput.readBoolean()) {
            hessian = new DenseSymMatrix();
            hessian.readObject(dataInput);
        }
        objFunSHValues = ACSerializationUtils.readDoubleArray(dataInput);
        return this;
    }

    @Override
    public void merge(PDFLocationScaleAccumStats other) {
        accumWeight += other.accumWeight;
        objFun += other.objFun;
        objFunSHValues = DPUtils.sum(objFunSHValues, other.objFunSHValues);
        gradient = DPUtils.sum(gradient, other.gradient);
        if (hessian != null && other.hessian != null) {
            hessian.computeAXpY(1.d, other.hessian);
        } else if (other.hessian != null) {
            hessian = other.hessian;
        }
    }

    @Override
    public int getNMerged() {
        return 0;
    }
}
