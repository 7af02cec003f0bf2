package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acmath.optimizer.ConverCrit;
import com.qualara.ac.acmath.optimizer.OptimSettings;
import com.qualara.ac.aclifetime.LTDataStoreImpl;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.PDFDistributionType;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;
import com.qualara.datarecord.DataVal;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Helpers of the distribution fitting: the transformation of the parameters the estimators
 * optimize (Weibull: mu = ln scale, tau = sqrt(1/shape); exponential: ln scale; lognormal and
 * log-logistic: mu, tau = sqrt(sigma), the log-logistic reported as scale e^mu and shape
 * 1/tau^2; generalized gamma: mu, ln sigma, ln(lambda - 0.1); generalized log-logistic: mu,
 * ln sigma, ln lambda), the records of a group's data, information criteria, confidence
 * intervals and the goodness-of-fit test.
 */
public class PDFUtils {

    private LTDataStoreImpl theStore = null;

    public static StatusType intToStatus(int code) {
        return StatusType.fromInt(code);
    }

    public static StatusType doubleToStatus(double code) {
        return StatusType.fromInt((int) code);
    }

    /**
     * Whether the optimizer stopped because it converged.
     */
    public static boolean hasConverged(ConverCrit stopReason) {
        return stopReason == ConverCrit.ALL_CONVERGED || stopReason == ConverCrit.ALL_BUTHESSCONV;
    }

    /**
     * Settings of the line-search optimizer of the generalized distributions, which minimizes
     * minus the log-likelihood.
     */
    public static void adjustOptimSettings(int maxNStepHalvings, OptimSettings optimSettings) {
        optimSettings.setMaxStephalvings(maxNStepHalvings);
        optimSettings.setAllSHValues(true);
        optimSettings.setMinimizeObjFun(true);
    }

    /** Transforms original parameters, in place, to those the estimators optimize. */
    public static void transformParams(double[] params, PDFDistributionType type) {
        switch (type) {
            case WEIBULL:
                params[0] = Math.log(params[0]);
                params[1] = Math.sqrt(1 / params[1]);
                break;
            case EXPONENTIAL:
                params[0] = Math.log(params[0]);
                break;
            case LOGNORMAL:
            case LOGLOGISTIC:
                params[1] = Math.sqrt(params[1]);
                break;
            case GENGAMMA:
                params[1] = Math.log(params[1]);
                params[2] = Math.log(params[2] - 0.1);
                break;
            case GENLOGLOGISTIC:
                params[1] = Math.log(params[1]);
                params[2] = Math.log(params[2]);
                break;
            default:
                break;
        }
    }

    /** Transforms optimized parameters, in place, to the reported ones. */
    public static void backTransformParams(double[] params, PDFDistributionType type) {
        switch (type) {
            case WEIBULL:
            case LOGLOGISTIC:
                params[0] = Math.exp(params[0]);
                params[1] = 1 / (params[1] * params[1]);
                break;
            case EXPONENTIAL:
                params[0] = Math.exp(params[0]);
                break;
            case LOGNORMAL:
                params[1] = params[1] * params[1];
                break;
            case GENGAMMA:
                params[1] = Math.exp(params[1]);
                params[2] = Math.exp(params[2]) + 0.1;
                break;
            case GENLOGLOGISTIC:
                params[1] = Math.exp(params[1]);
                params[2] = Math.exp(params[2]);
                break;
            default:
                break;
        }
    }

    /**
     * AIC = -2 LL + 2 k and BIC = -2 LL + k ln W, k the number of parameters, W the total weight.
     */
    public static void computeAICandBIC(PDFGroupResult result) {
        int k = result.getDistribution() == DistributionType.EXPONENTIAL ? 1 : 2;
        double ll = result.getLogLikelihood();
        result.setAic(-2 * ll + 2 * k);
        result.setBic(-2 * ll + k * Math.log(result.getTotalW()));
    }

    /**
     * Wald intervals at confLevel on the optimized scale (res, with the inverse of the
     * information invHess), turned into intervals of the reported parameters; none are set when a
     * variance is not positive.
     */
    public static void computeCI(PDFGroupResult result, boolean useAB, DistributionType dist, double[] res,
            DenseSymMatrix invHess, double confLevel) {
        if (invHess == null) {
            return;
        }
        double z = DistributionFunctions.idfStdNorm(1 - (1 - confLevel) / 2);
        double[] ci = new double[2 * res.length];
        for (int i = 0; i < res.length; i++) {
            double var = Math.abs(invHess.getElem(i, i));
            if (!(var > 0) || Double.isInfinite(var)) {
                return;
            }
            double se = Math.sqrt(var);
            ci[2 * i] = res[i] - z * se;
            ci[2 * i + 1] = res[i] + z * se;
        }
        if (!useAB) {
            PDFDistributionType type = PDFDistributionType.fromDistType(dist, false);
            double[] lower = new double[res.length];
            double[] upper = new double[res.length];
            for (int i = 0; i < res.length; i++) {
                lower[i] = ci[2 * i];
                upper[i] = ci[2 * i + 1];
            }
            if (res.length > 1 && lower[1] < 0) {
                lower[1] = 0;
            }
            backTransformParams(lower, type);
            backTransformParams(upper, type);
            for (int i = 0; i < res.length; i++) {
                ci[2 * i] = Math.min(lower[i], upper[i]);
                ci[2 * i + 1] = Math.max(lower[i], upper[i]);
            }
        }
        result.setCIparams(ci);
    }

    /**
     * The likelihood ratio test of a fit (origLL) against the wider distribution that contains it
     * (generalizedLL): 2 (generalizedLL - origLL), chi-square with 1 degree of freedom. A large
     * p-value says the wider distribution fits no better.
     */
    public static void computeGoodnessTest(double origLL, double generalizedLL, PDFGroupResult result,
            boolean debug, Logger log) {
        double chiSquare = Math.max(2 * (generalizedLL - origLL), 0);
        result.setGoodnessChiSquare(chiSquare);
        result.setGoodnessPValue(1 - DistributionFunctions.cdfChi(chiSquare, 1));
        if (debug) {
            log.info("Goodness of fit: LL=" + origLL + ", generalized LL=" + generalizedLL + ", chi-square="
                    + chiSquare + ", p=" + result.getGoodnessPValue());
        }
    }

    /**
     * "field=value, ..." naming a group.
     */
    public static String group2String(VarList varList, int[] groupIndexes, ArrayList<DataVal> values) {
        StringBuilder text = new StringBuilder();
        if (groupIndexes == null || values == null) {
            return text.toString();
        }
        for (int i = 0; i < groupIndexes.length && i < values.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            DataVal value = values.get(i);
            text.append(varList.getVar(groupIndexes[i]).getName()).append('=')
                    .append(value == null || value.isNull() ? "" : String.valueOf(value.getUnderlyingValue()));
        }
        return text.toString();
    }

    /**
     * Holds a group's data as records &lt;T1, T2, Freq, Status&gt;: failures and right-censored
     * records at T1, left-censored at T2 (T1 = 0), intervals from T1 to T2.
     */
    public void cacheRecords(double[] uncensored, double[] leftCensored, double[] rightCensored,
            TreeMap<Double, TreeMap<Double, Double>> intervals, double[] timePoints) {
        theStore = new LTDataStoreImpl();
        for (int i = 0; i < timePoints.length; i++) {
            double t = timePoints[i];
            if (uncensored[i] > 0) {
                theStore.add(new double[] { t, t, uncensored[i], StatusType.toInt(StatusType.Failure) });
            }
            if (rightCensored[i] > 0) {
                theStore.add(new double[] { t, Double.NaN, rightCensored[i], StatusType.toInt(StatusType.RightCensored) });
            }
            if (leftCensored[i] > 0) {
                theStore.add(new double[] { 0, t, leftCensored[i], StatusType.toInt(StatusType.LeftCensored) });
            }
        }
        for (Map.Entry<Double, TreeMap<Double, Double>> from : intervals.entrySet()) {
            for (Map.Entry<Double, Double> to : from.getValue().entrySet()) {
                theStore.add(new double[] { from.getKey(), to.getKey(), to.getValue(),
                        StatusType.toInt(StatusType.IntervalCensored) });
            }
        }
    }

    public LTDataStoreImpl getTheStore() {
        return theStore;
    }
}
