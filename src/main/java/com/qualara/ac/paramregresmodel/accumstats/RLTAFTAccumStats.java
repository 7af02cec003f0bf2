/*
 * Computes the objective value of accelerated-failure-time survival models by streaming records
 * and adding each record's log likelihood under an exponential, Weibull, log-normal or
 * log-logistic baseline. The constructor fixes the coefficients, sigma and field indexes.
 * updateForIterator then runs one per-distribution loop, and each loop calls prepare to split a
 * record into begin times, end times and event statuses and to derive the linear predictor gamma
 * through the design matrix. Each record adds its closed-form log likelihood plus a reported term
 * to objFun, while a parallel product of likelihoods is kept as a fallback used only when objFun
 * ends up NaN.
 */
package com.qualara.ac.paramregresmodel.accumstats;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.paramregresmodel.base.BaseAccumStats;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates the log likelihood of the AFT models for exponential, Weibull,
 * lognormal and log-logistic distributions.
 */
public class RLTAFTAccumStats extends BaseAccumStats {
    private static final long serialVersionUID = 2442876507209004051L;
    /**
     * Private copy of the estimation parameters: index 0 is the intercept added in computeGamma,
     * and for every distribution except exponential the second-to-last entry is sigma.
     */
    protected double[] estParams = null;
    /**
     * Parameter index set consulted in computeGamma; a design-matrix slot whose parameter index is
     * not in it adds nothing to gamma.
     */
    protected CCBitSet redun = null;
    protected LiteDesignMatrix designMatrix = null;
    protected int[] predIdx = null;
    protected int timeIdx = -1;
    protected int statusIdx = -1;
    /**
     * Scratch buffers with one slot per model effect, which expandRowX overwrites for every
     * record; being transient they are null after deserialization, which is why prepare recreates
     * them when missing.
     */
    protected transient int[] nonZeroInds = null;
    protected transient double[] nonZeroVals = null;

    private DistributionType distributionType = null;

    protected double tolerance = 0;
    /**
     * Scale used by every likelihood formula; it stays 1.0 for the exponential model, which has no
     * sigma among its parameters.
     */
    private double sigma = Double.NaN;

    /**
     * AFT -> LL first way
     */
    private double globalLLVal = 1;
    /**
     * Sum of the reported terms over all records, combined with log(globalLLVal) only in the NaN
     * fallback.
     */
    private double globalReportedLL = 0;

    public RLTAFTAccumStats(PRMSettings settings, VarList varList,
            double[] estimationParams, int compIndicator, CCBitSet redun) {
        super(estimationParams.length, compIndicator);

        this.redun = redun;
        this.distributionType = settings.getDistType();
        // A null design matrix is the only case the constructor rejects, throwing an
        // internal-error exception once redun and distributionType are already set.
        this.designMatrix = PRMUtility.createDesignMatrix(varList, settings);
        if (null != designMatrix) {

            this.estParams = new double[nEstParams];
            MathFun.dCopy(estimationParams, estParams);

            // Both buffers are sized by the model-effect count and prefilled with -1 and NaN;
            // expandRowX fills them per record.
            this.nonZeroInds = ArrayUtils
                    .newArray(-1, designMatrix.getModelEffects().size());
            this.nonZeroVals = ArrayUtils.newArray(Double.NaN,
                    designMatrix.getModelEffects().size());
            this.tolerance = settings.getTolerance();
            this.predIdx = settings.getPredictorFieldIndexes();
            this.timeIdx = settings.getBeginFieldIndex();
            this.statusIdx = settings.getStatusFieldIndex();

            // Exponential fixes sigma at 1.0; the other three read it from the second-to-last
            // parameter, so with five parameters sigma is estParams[3].
            if (distributionType != DistributionType.EXPONENTIAL) {
                this.sigma = estParams[estParams.length - 2];
            } else {
                this.sigma = 1.0;
            }
        } else {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
    }

    @Override
    public void updateForIterator(RecordIterator recordIterator) {

        // The four loops differ only in their formulas; each one adds to objFun, globalLLVal and
        // globalReportedLL in the same way per record.
        if (distributionType == DistributionType.EXPONENTIAL) {
            updateForExp(recordIterator);
        } else if (distributionType == DistributionType.WEIBULL) {
            updateForWeibull(recordIterator);
        } else if (distributionType == DistributionType.LOGNORMAL) {
            updateForLogNormal(recordIterator);
        } else if (distributionType == DistributionType.LOGLOGISTIC) {
            updateForLogLogistic(recordIterator);
        }

        // fall back to the log of the accumulated likelihood product
        if (Double.isNaN(objFun)) {
            // Happens when some record's log terms produced NaN, for example Math.log of a
            // negative value; the logged product of per-record likelihoods plus the summed
            // reported terms then replaces the whole objective.
            objFun = Math.log(globalLLVal) + globalReportedLL;
        }

        // Runs after the fallback so that whichever value objFun ends with goes through the
        // base-class sign handling.
        changeSign();
    }

    private void updateForLogNormal(RecordIterator recordIterator) {

        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();

            // parameters
            List<Double> t1 = new ArrayList();
            List<Double> t2 = new ArrayList();
            List<Integer> status = new ArrayList<>();
            // prepare fills the three lists in parallel, so index i of t1, t2 and status describes
            // the same interval, and returns gamma for this record.
            double gamma = prepare(record, t1, t2, status);

            double loglikehoodVal = 0;
            double likehoodVal = 1;

            for (int i = 0; i < t2.size(); i++) {
                double begin = t1.get(i);
                double end = t2.get(i);

                // The FuncFai ratio is subtracted from 1 and logged to give the end term; a ratio
                // of exactly 1 would make that log(0) = -Infinity, so log(tolerance) stands in.
                double s_end = PRMUtility
                        .FuncFai((Math.log(end) - gamma) / sigma)
                        / PRMUtility.SQRT_2PI;
                if (s_end == 1) {
                    s_end = Math.log(tolerance);
                } else {
                    s_end = Math.log(1 - s_end);
                }

                // A begin of 0 or less sets the ratio to 0, so the begin term becomes log(1) = 0
                // and only the end term counts.
                double s_begin = begin > 0
                        ? PRMUtility
                                .FuncFai((Math.log(begin) - gamma) / sigma)
                                / PRMUtility.SQRT_2PI
                        : 0;
                if (s_begin == 1) {
                    s_begin = Math.log(tolerance);
                } else {
                    s_begin = Math.log(1 - s_begin);
                }
                // Adds end term minus begin term; the likelihood product below divides the
                // matching survival values the same way.
                loglikehoodVal += s_end - s_begin;
                likehoodVal *= FuncCompUtil.logNormalFunctionS(end, gamma,
                        sigma) / (begin > 0
                                ? FuncCompUtil.logNormalFunctionS(begin, gamma,
                                        sigma)
                                : 1);

                // Status 1 marks an event at end and adds a hazard term; any other status leaves
                // only the survival part.
                if (status.get(i) == 1) {

                    // Log of the log-normal density at end, -(ln t - gamma)^2/(2 sigma^2) -
                    // ln(sqrt(2 pi) sigma t); subtracting the end survival term h_end turns it
                    // into the log hazard.
                    double val = -Math.pow((Math.log(end) - gamma), 2)
                            / (2.0 * sigma * sigma);
                    val -= (Math.log(Math.sqrt(2 * Math.PI) * sigma * end));

                    double h_end = PRMUtility
                            .FuncFai((Math.log(end) - gamma) / sigma)
                            / PRMUtility.SQRT_2PI;
                    if (h_end == 1) {
                        h_end = Math.log(tolerance);
                    } else {
                        h_end = Math.log(1 - h_end);
                    }

                    loglikehoodVal += val - h_end;

                    likehoodVal *= FuncCompUtil.logNormalFunctionH(end, gamma,
                            sigma);
                }
            }
            // The product across every record, read only by the NaN fallback in updateForIterator.
            this.globalLLVal *= likehoodVal;
            // The reported term takes only end times and statuses, no parameters, and is added
            // both to the running sum and to objFun.
            double ll_Report = RLTDistFunc.computeReportedLL(ACUtils.toDArray(t2), ACUtils.toArray(status));
            this.globalReportedLL += ll_Report;
            
            objFun += loglikehoodVal + ll_Report;
        }
    }

    private void updateForLogLogistic(RecordIterator recordIterator) {

        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();

            // parameters
            List<Double> t1 = new ArrayList();
            List<Double> t2 = new ArrayList();
            List<Integer> status = new ArrayList<>();
            double gamma = prepare(record, t1, t2, status);
            // Shape beta = 1/sigma and scale alpha = e^gamma; sigma = 0.5 and gamma = 0 give beta
            // = 2 and alpha = 1.
            double beta = 1.0 / sigma;
            double alpha = Math.exp(gamma);

            double loglikehoodVal = 0;
            double likehoodVal = 1;

            for (int i = 0; i < t2.size(); i++) {
                double begin = t1.get(i);
                double end = t2.get(i);

                // With u(t) = (t/alpha)^beta this expression reduces to log((1 + u(begin)) / (1 +
                // u(end))); alpha = 1, beta = 2, begin 0 and end 1 give log(1/2).
                loglikehoodVal += Math.log(
                        (1 / Math.pow(end / alpha, beta)
                                + Math.pow(begin / alpha, beta)
                                        / Math.pow(end / alpha, beta))
                                / (1 + 1 / Math.pow(end / alpha, beta)));

                likehoodVal *= FuncCompUtil.gammaLogLogisticFunctionS(alpha,
                        sigma, end) / FuncCompUtil
                                .gammaLogLogisticFunctionS(alpha, sigma, begin);
                if (status.get(i) == 1) {
                    // Log hazard of the log-logistic, log beta + (beta - 1) log t - beta log alpha
                    // - log(1 + u(t)), with log alpha written as gamma.
                    loglikehoodVal += Math.log(beta)
                            + (beta - 1) * Math.log(end) - beta * gamma
                            - Math.log(1 + Math.pow(end / alpha, beta));
                    likehoodVal *= FuncCompUtil.gmmaLogLogsiticFunctionH(alpha,
                            sigma, end);
                }
            }

            this.globalLLVal *= likehoodVal;
            double ll_Report = RLTDistFunc.computeReportedLL(ACUtils.toDArray(t2), ACUtils.toArray(status));
            this.globalReportedLL += ll_Report;
            
            objFun += loglikehoodVal + ll_Report;
        }
    }

    private void updateForWeibull(RecordIterator recordIterator) {

        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();

            // parameters
            List<Double> t1 = new ArrayList();
            List<Double> t2 = new ArrayList();
            List<Integer> status = new ArrayList<>();
            double gamma = prepare(record, t1, t2, status);

            // Here the scale is e^(gamma/sigma), not e^gamma as in the log-logistic loop; sigma =
            // 0.5 and gamma = 1 give beta = 2 and alpha = e^2.
            double beta = 1.0 / sigma;
            double alpha = Math.exp(gamma / sigma);

            double loglikehoodVal = 0;
            double likehoodVal = 1;

            for (int i = 0; i < t2.size(); i++) {
                double begin = t1.get(i);
                double end = t2.get(i);
                // A begin of 0 or less drops the begin term.
                loglikehoodVal += -(Math.pow(end / alpha, beta)
                        - (begin > 0 ? Math.pow(begin / alpha, beta) : 0));

                likehoodVal *= FuncCompUtil.weibullFunctionS(alpha, sigma,
                        Double.NaN, end, gamma)
                        / (begin > 0
                                ? FuncCompUtil.weibullFunctionS(alpha, sigma,
                                        Double.NaN, begin, gamma)
                                : 1);

                if (status.get(i) == 1) {
                    // Log Weibull hazard log beta + (beta - 1) log t - beta log alpha, where beta
                    // log alpha equals beta*gamma/sigma.
                    loglikehoodVal += Math.log(beta) + (beta - 1) * Math.log(end)
                            - beta * gamma / sigma;
                    likehoodVal *= FuncCompUtil
                            .weibullFuntionH(alpha, sigma, Double.NaN, end, gamma);
                }
            }

            this.globalLLVal *= likehoodVal;
            double ll_Report = RLTDistFunc.computeReportedLL(ACUtils.toDArray(t2), ACUtils.toArray(status));
            this.globalReportedLL += ll_Report;
            
            objFun += loglikehoodVal + ll_Report;
        }
    }

    private void updateForExp(RecordIterator recordIterator) {

        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();

            // parameters
            List<Double> t1 = new ArrayList();
            List<Double> t2 = new ArrayList();
            List<Integer> status = new ArrayList<>();
            double gamma = prepare(record, t1, t2, status);

            // Rate lamda = e^-gamma; the log survival difference is lamda*(begin - end), so gamma
            // = 0, begin 0 and end 2 add -2, and an event adds log lamda = -gamma.
            double lamda = Math.exp(-gamma);

            double loglikehoodVal = 0;
            double likehoodVal = 1;

            for (int i = 0; i < t2.size(); i++) {
                double begin = t1.get(i);
                double end = t2.get(i);

                loglikehoodVal += Math.exp(-gamma) * begin
                        - Math.exp(-gamma) * end;
                likehoodVal *= Math.exp(-lamda * end) / Math.exp(-lamda * begin);

                if (status.get(i) == 1) {
                    loglikehoodVal += -gamma;
                    likehoodVal *= lamda;
                }
            }

            this.globalLLVal *= likehoodVal;
            double ll_Report = RLTDistFunc.computeReportedLL(ACUtils.toDArray(t2), ACUtils.toArray(status));
            this.globalReportedLL += ll_Report;
            
            objFun += loglikehoodVal + ll_Report;
        }
    }

    /**
     * Fills the caller's empty lists from one record and returns its gamma; the time field yields
     * two arrays, element 0 the begin times and element 1 the end times, and any length mismatch
     * between begins, ends and statuses throws an internal-error exception.
     */
    private double prepare(Record record, List<Double> t1, List<Double> t2,
            List<Integer> statusList) {

        List<double[]> timelist = FuncCompUtil
                .recTimeTransfer(record.getField(timeIdx));
        t1.addAll(ACUtils.toList(timelist.get(0)));
        t2.addAll(ACUtils.toList(timelist.get(1)));
        if (t1.size() != t2.size()) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
        ACUtils.addAll(statusList,
                FuncCompUtil.recStatusTransfer(record.getField(statusIdx)));
        if (t1.size() != statusList.size()) {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        // A full-width row that is NaN everywhere except the predictor positions, so expandRowX
        // can read it by field number.
        double[] predRecord = ArrayUtils.newArray(Double.NaN,
                record.getNumFields());
        for (int i = 0; i < predIdx.length; i++) {
            predRecord[predIdx[i]] = FuncCompUtil
                    .recPredictorTransfer(record.getField(predIdx[i]));
        }

        // Recreates the shared scratch buffers when they are null, as after deserialization.
        if (nonZeroInds == null || nonZeroVals == null) {
            nonZeroInds = ArrayUtils.newArray(-1,
                    designMatrix.getModelEffects().size());
            nonZeroVals = ArrayUtils.newArray(Double.NaN,
                    designMatrix.getModelEffects().size());
        }

        boolean result = designMatrix.expandRowX(predRecord, nonZeroInds,
                nonZeroVals);

        // A failed row expansion is fatal here rather than skipped.
        if (result) {

            double gamma = computeGamma(sigma);
            return gamma;

        } else {
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

    }

    /**
     * Intercept estParams[0] plus coefficient times value over slots 1 onward, counting a slot
     * only if its parameter index is in redun; estParams {0.5, 2.0} with slot 1 holding index 1
     * and value 3 gives 0.5 + 6 = 6.5.
     */
    private double computeGamma(double sigma) {

        double gamma = Double.NaN;
        double sum = 0;

        // begin from index 1
        for (int i = 1; i < nonZeroInds.length; i++) {
            if (redun.isIn(nonZeroInds[i])) {
                sum += estParams[nonZeroInds[i]] * nonZeroVals[i];
            }
        }

        gamma = estParams[0] + sum;

        return gamma;
    }
}
