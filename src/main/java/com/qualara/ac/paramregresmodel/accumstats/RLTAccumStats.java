/*
 * Computes the objective, and on request the gradient and Hessian, of frailty survival models that
 * pair a gamma or inverse-Gaussian frailty with a Weibull, exponential, log-logistic or log-normal
 * baseline. The constructor checks the parameter count against the design matrix, reads sigma and
 * theta from the tail of the parameters and picks the matching RLTDistFunc implementation.
 * updateForIterator feeds each record through updateForRecord, which expands the predictors into
 * design-matrix slots, optionally filters them by redun, derives gamma, loads the record's times
 * and statuses into the distribution function and adds its log likelihood, reported term and
 * derivatives to the base-class accumulators.
 */
package com.qualara.ac.paramregresmodel.accumstats;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTGammaExponential;
import com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTGammaLogLogistic;
import com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTGammaLogNormal;
import com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTGammaWeibull;
import com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTInverseGaussianExp;
import com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTInverseGaussianLogLogistic;
import com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTInverseGaussianLogNormal;
import com.qualara.ac.paramregresmodel.accumstats.rltmodel.RLTInverseGaussianWeibull;
import com.qualara.ac.paramregresmodel.base.BaseAccumStats;
import com.qualara.ac.paramregresmodel.base.FuncCompUtil;
import com.qualara.ac.paramregresmodel.base.PRMUtility;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.base.enums.FrailtyDistribution;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.MathFun;

import java.util.ArrayList;
import java.util.List;

/**
 * Accumulates statistics for the models: GammaWeibull, GammaExponential,
 * GammaLogLogistic, GammaLogNormal, InverseGaussianExp,
 * InverseGaussianLogLogistic, InverseGaussianLogNormal, InverseGaussianWeibull
 */
public class RLTAccumStats extends BaseAccumStats {

    private static final long serialVersionUID = 7367329613877603645L;

    /**
     * Private copy of the parameters laid out as design-matrix coefficients, then sigma except for
     * exponential, then theta last.
     */
    protected double[] estParams = null;

    /**
     * Optional index set; when present only slot 0 and the slots whose parameter index it contains
     * reach computeGamma and the distribution function.
     */
    protected CCBitSet redun = null;
    protected LiteDesignMatrix designMatrix = null;
    /**
     * Chosen once in the constructor from baseline and frailty type, then reused for every record,
     * its per-record state replaced through update.
     */
    protected RLTDistFunc distributionFunc = null;
    protected double tolerance = 0;

    protected FrailtyDistribution frailtyDist = null;

    // from Settings
    protected int timeIndex = -1;
    protected int statusIndex = -1;
    protected int[] predIndexes = null;

    private double sigma = Double.NaN;
    private double theta = Double.NaN;

    public RLTAccumStats(PRMSettings settings, VarList varList,
            double[] estimationParams, int compIndicator, CCBitSet redun) {
        super(estimationParams.length, compIndicator);

        DistributionType distributionType = settings.getDistType();

        this.redun = redun;
        this.designMatrix = PRMUtility.createDesignMatrix(varList, settings);
        if (null != designMatrix) {

            // parameter number check
            if (distributionType != DistributionType.EXPONENTIAL) {
                // Non-exponential models carry sigma and theta beyond the design-matrix
                // coefficients, so a matrix with 4 parameters needs 6 estimates; exponential has
                // no sigma and needs 5.
                if (nEstParams != designMatrix.getNParameters() + 2) {
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
            } else {
                // it is special for exponential
                if (nEstParams != designMatrix.getNParameters() + 1) {
                    throw new ACException(ACMessages.INTERNAL_ERROR);
                }
            }

            // make param for processor
            this.estParams = new double[nEstParams];
            MathFun.dCopy(estimationParams, estParams);

            // Matches the count check: sigma is second-to-last and theta last, as in {b0, b1, b2,
            // sigma, theta}; exponential fixes sigma at 1.0 and takes theta from the last slot.
            if (distributionType != DistributionType.EXPONENTIAL) {
                this.sigma = estParams[estParams.length - 2];
                this.theta = estParams[estParams.length - 1];
            } else {
                this.sigma = 1.0;
                this.theta = estParams[estParams.length - 1];
            }

            // copy from settings
            this.tolerance = settings.getTolerance();
            this.timeIndex = settings.getBeginFieldIndex();
            this.statusIndex = settings.getStatusFieldIndex();
            this.predIndexes = settings.getPredictorFieldIndexes();

            this.frailtyDist = settings.getFrailtyDist();

            // pick the distribution function for the frailty model
            if (DistributionType.WEIBULL == distributionType) {

                if (frailtyDist == FrailtyDistribution.Gamma) {
                    this.distributionFunc = new RLTGammaWeibull();
                } else if (frailtyDist == FrailtyDistribution.InverseGaussian) {
                    this.distributionFunc = new RLTInverseGaussianWeibull();
                }

            } else if (DistributionType.EXPONENTIAL == distributionType) {

                if (frailtyDist == FrailtyDistribution.Gamma) {
                    this.distributionFunc = new RLTGammaExponential();
                } else if (frailtyDist == FrailtyDistribution.InverseGaussian) {
                    this.distributionFunc = new RLTInverseGaussianExp();
                }

            } else if (DistributionType.LOGLOGISTIC == distributionType) {

                if (frailtyDist == FrailtyDistribution.Gamma) {
                    this.distributionFunc = new RLTGammaLogLogistic();
                } else if (frailtyDist == FrailtyDistribution.InverseGaussian) {
                    this.distributionFunc = new RLTInverseGaussianLogLogistic();
                }

            } else if (DistributionType.LOGNORMAL == distributionType) {

                if (frailtyDist == FrailtyDistribution.Gamma) {
                    this.distributionFunc = new RLTGammaLogNormal();
                } else if (frailtyDist == FrailtyDistribution.InverseGaussian) {
                    this.distributionFunc = new RLTInverseGaussianLogNormal();
                }
            }

        } else {
            // invalid design matrix
            throw new ACException(ACMessages.INTERNAL_ERROR);
        }
    }

    @Override
    public void updateForIterator(RecordIterator recordIterator) {

        while (recordIterator.hasNext()) {
            Record record = recordIterator.next();
            updateForRecord(record);
        }
        // Applied once, after every record has been added.
        changeSign();
    }

    private void updateForRecord(Record record) {
        // compute X
        double[] predRecord = ArrayUtils.newArray(Double.NaN,
                record.getNumFields());
        for (int i = 0; i < predIndexes.length; i++) {
            predRecord[predIndexes[i]] = FuncCompUtil
                    .recPredictorTransfer(record.getField(predIndexes[i]));
        }

        // per-record arrays, one slot per model effect
        int[] nonZeroIndsTemp = ArrayUtils.newArray(-1,
                designMatrix.getModelEffects().size());
        double[] nonZeroValsTemp = ArrayUtils.newArray(Double.NaN,
                designMatrix.getModelEffects().size());

        boolean result = designMatrix.expandRowX(predRecord, nonZeroIndsTemp,
                nonZeroValsTemp);
        int[] nonZeroInds = null;
        double[] nonZeroVals = null;
        // Slot 0 is kept unconditionally, as computeGamma uses estParams[0] for it; later slots
        // survive only if redun contains their parameter index, so the filtered arrays may be
        // shorter than the effect count.
        if (redun != null) {
            List<Integer> tempInds = new ArrayList<>(nonZeroIndsTemp.length);
            List<Double> tempVals = new ArrayList<>(nonZeroValsTemp.length);
            tempInds.add(nonZeroIndsTemp[0]);
            tempVals.add(nonZeroValsTemp[0]);
            for (int i = 1; i < nonZeroIndsTemp.length; i++) {
                if (redun.isIn(nonZeroIndsTemp[i])) {
                    tempInds.add(nonZeroIndsTemp[i]);
                    tempVals.add(nonZeroValsTemp[i]);
                }
            }

            nonZeroInds = ACUtils.toArray(tempInds);
            nonZeroVals = ACUtils.toDArray(tempVals);
        } else {
            nonZeroInds = nonZeroIndsTemp;
            nonZeroVals = nonZeroValsTemp;
        }

        // If expansion fails the record adds nothing to the objective, gradient or Hessian, and
        // nothing is thrown.
        if (result) {

            // compute gamma
            double gamma = computeGamma(sigma, nonZeroInds, nonZeroVals);

            // compute obj and gradient
            // time field
            List<double[]> timelist = FuncCompUtil
                    .recTimeTransfer(record.getField(timeIndex));
            double[] t1 = timelist.get(0);
            double[] t2 = timelist.get(1);
            // status field
            int[] status = FuncCompUtil
                    .recStatusTransfer(record.getField(statusIndex));

            // update the distribution function's state
            distributionFunc.update(status, redun, t1, t2, sigma, theta, gamma,
                    nonZeroInds, nonZeroVals, tolerance);

            // objfun
            objFun += distributionFunc.computeLL();

            // Takes only end times and statuses, and is kept in its own accumulator apart from
            // objFun.
            this.reportedObjFun += RLTDistFunc.computeReportedLL(t2, status);

            // gradient and hessian
            if (this.compIndicator == 2 || this.compIndicator == 3) {
                distributionFunc.computeGradient(gradient);
                if (this.compIndicator == 3) {
                    distributionFunc.computeHessian(hessian);
                }
            }

        }
    }

    /**
     * Intercept estParams[0] plus coefficient times value over slots 1 onward, with no redun check
     * since filtering already happened; a negative result is clamped to 0, so estParams[0] = -0.5
     * and a sum of 0.2 give 0 rather than -0.3.
     */
    private double computeGamma(double sigma, int[] nonZeroInds,
            double[] nonZeroVals) {
        double gamma = Double.NaN;
        double sum = 0;

        // begin from index 1
        for (int i = 1; i < nonZeroInds.length; i++) {
            sum += estParams[nonZeroInds[i]] * nonZeroVals[i];
        }

        gamma = estParams[0] + sum;

        return gamma < 0 ? 0 : gamma;
    }
}
