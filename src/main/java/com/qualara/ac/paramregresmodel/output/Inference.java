/*
 * Turns a fitted regression's estimates and inverse Hessian into per-parameter summary rows. The
 * constructor stores its inputs and then fills the lists at once. The small-P path derives
 * standard errors, normal confidence intervals, exponentiated bounds and Wald chi-square tests.
 * The large-P path records only estimates, redundancy flags and degrees of freedom. Both paths
 * expect the regression coefficients first, followed by sigma entries (except for the exponential
 * distribution) and, outside AFT output, one theta entry.
 */
package com.qualara.ac.paramregresmodel.output;

import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acregres.RegrParameterStats;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;
import com.qualara.ac.paramregresmodel.settings.PRMSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Inference {
	PRMSettings settings = null;
	LiteDesignMatrix designMatrix = null;

	private List<RegrParameterStats> paramStatsList = new ArrayList<RegrParameterStats>();
	/**
	 * Holds one entry per sigma element used; it stays empty for the exponential distribution.
	 */
	private List<RegrParameterStats> scaleParam = new ArrayList<RegrParameterStats>();
	/**
	 * Stays null under AFT output, because theta is only filled when isAFTOutput is false.
	 */
	private RegrParameterStats scaleParamTheta = null;
	// parameters
	private double[] estParams;
	private double[] sigma = null;
	private double[] theta = null;
	private DenseSymMatrix hessianMatrixInv = null;
	/**
	 * A parameter whose bit is set gets redundantFlag false, and a clear bit marks it redundant.
	 */
	private CCBitSet redun = null;
	private boolean isLargeP = false;
	private boolean isAFTOutput = true;
	private Map<Integer, List<DataVal>> index2Stratum = null;

	/**
	 * Every field must be assigned before the fill call, because both paths read sigma, theta,
	 * redun and isStrataModel.
	 */
	public Inference(PRMSettings settings, LiteDesignMatrix designMatrix,
			DenseSymMatrix hessianMatrixInv, double[] estParams,
			double[] scaleParam, double[] scaleParamTheta, boolean isLargeP,
			CCBitSet redun, boolean isAFTOutput,
			Map<Integer, List<DataVal>> index2Stratum) {
		super();
		this.index2Stratum = index2Stratum;
		this.settings = settings;
		this.designMatrix = designMatrix;
		this.hessianMatrixInv = hessianMatrixInv;
		this.estParams = estParams;
		this.sigma = scaleParam;
		this.theta = scaleParamTheta;
		this.redun = redun;
		this.isAFTOutput = isAFTOutput;
		this.isLargeP = isLargeP;
		if (isLargeP)
			fillParamStatsLargeP();
		else
			fillParamStatsSmallP();
	}

	private void fillParamStatsSmallP() {
		double sig4CI = settings.getSigLevel4CI();
		// This is the two-sided normal quantile: a level of 0.05 gives prob 0.975 and a percentile
		// near 1.96.
		double prob = 1 - sig4CI / 2;
		double percentile = DistributionFunctions.idfNorm(prob, 0, 1);
		int paramNum = -1;
		// The coefficient count is the Hessian rows minus the trailing distribution rows. That is
		// none for exponential AFT, one theta for exponential non-AFT, sigma.length for stratified
		// AFT, one sigma for other AFT, and two otherwise.
		if (settings.getDistType() == DistributionType.EXPONENTIAL) {
			if (isAFTOutput())
				paramNum = hessianMatrixInv.getNRows();
			else
				paramNum = hessianMatrixInv.getNRows() - 1;
		} else if (isAFTOutput()) {
			if (isStrataModel()) {
				paramNum = hessianMatrixInv.getNRows() - getSigma().length;
			} else
				paramNum = hessianMatrixInv.getNRows() - 1;
		} else {
			paramNum = hessianMatrixInv.getNRows() - 2;
		}
		int iPar = 0;
		for (iPar = 0; iPar < paramNum; iPar++) {
			RegrParameterStats paramStats = new RegrParameterStats();
			paramStatsList.add(paramStats);
			paramStats.setRedundantFlag(!redun.get(iPar));
			double parEst = estParams[iPar];
			paramStats.setParameterIndex(iPar);
			paramStats.setParameterEstimate(parEst);
			double stdErr = MissingValue.getMissing();
			// A zero estimate leaves the standard error, intervals and tests unset.
			if (parEst != 0) {
				double variance = hessianMatrixInv.getElem(iPar, iPar);
				// A negative diagonal has no real root, so the standard error is missing and the
				// intervals and tests below stay missing.
				if (variance < 0)
					stdErr = MissingValue.getMissing();
				else
					stdErr = Math.sqrt(variance);
				paramStats.setStandardError(stdErr);
				double upper = MissingValue.getMissing();
				double lower = MissingValue.getMissing();
				if (!MissingValue.isMissing(stdErr)) {
					upper = parEst + percentile * stdErr;
					lower = parEst - percentile * stdErr;
				}
				paramStats.setConfIntervalUpper(upper);
				paramStats.setConfIntervalLower(lower);
				// Exp overflows to infinity for arguments above about 709.78, so such bounds are
				// clamped to Double.MAX_VALUE.
				double expval = Math.exp(upper);
				if (Double.isInfinite(expval))
					expval = Double.MAX_VALUE;
				paramStats.setExpConfIntervalUpper(expval);
				expval = Math.exp(lower);
				if (Double.isInfinite(expval))
					expval = Double.MAX_VALUE;
				paramStats.setExpConfIntervalLower(expval);
				double chiSquareStat = MissingValue.getMissing();
				double sig = MissingValue.getMissing();
				// Wald test: estimate 0.5 and standard error 0.25 give z 2, statistic 4 and
				// significance 1 - cdfChi(4, 1), about 0.046.
				if (!MissingValue.isMissing(stdErr) && stdErr > 0) {
					chiSquareStat = (parEst / stdErr) * (parEst / stdErr);
					sig = DistributionFunctions.cdfChi(chiSquareStat, 1);
					sig = 1 - sig;
				}
				paramStats.setChiSqurareStat(chiSquareStat);
				paramStats.setSignificance(sig);
				if (redun.get(iPar))
					paramStats.setDegreeFreedom(1);
			}
		}

		// Distribution rows follow the coefficients directly, sigma before theta.
		int scaleParamIndex = paramNum;
		// set estimates of distributional parameters.
		if (isAFTOutput()) {
			if (settings.getDistType() != DistributionType.EXPONENTIAL) {
				for (int i = 0; i < sigma.length; i++) {
					// scale params
					scaleParam.add(new RegrParameterStats());
					// With sigma 0.5 and diagonal 0.02, this gives 2 * sqrt(0.01) = 0.2.
					double stdErrScaleParam = 2 * Math.sqrt(sigma[i]
							* hessianMatrixInv.getElem(scaleParamIndex,
									scaleParamIndex));
					setScaleParamEst(scaleParam.get(i), sigma[i],
							stdErrScaleParam, percentile, scaleParamIndex);
					scaleParamIndex++;
				}
			}
		} else {
			if (settings.getDistType() != DistributionType.EXPONENTIAL) {// non-exponential
				// Only sigma[0] is used here, and its standard error is sigma times the root of
				// its diagonal; sigma 2 and diagonal 0.04 give 0.4.
				scaleParam.add(new RegrParameterStats());
				// scale params
				double stdErrScaleParam = Math
						.sqrt(sigma[0]
								* sigma[0]
								* hessianMatrixInv.getElem(scaleParamIndex,
										scaleParamIndex));
				setScaleParamEst(scaleParam.get(0), sigma[0], stdErrScaleParam,
						percentile, scaleParamIndex);
				scaleParamIndex = paramNum + 1;
			}
			// Theta reads row paramNum + 1 after a sigma row, or row paramNum for the exponential
			// distribution, which has no sigma row.
			scaleParamTheta = new RegrParameterStats();
			// theta
			double stdErrScaleParamTheta = Math.sqrt(theta[0]
					* theta[0]
					* hessianMatrixInv.getElem(scaleParamIndex,
							scaleParamIndex));
			setScaleParamEst(scaleParamTheta, theta[0], stdErrScaleParamTheta,
					percentile, scaleParamIndex);
		}
	}

	/**
	 * Builds an interval symmetric on the log scale: the value is divided and multiplied by
	 * exp(percentile * stdErr / value). With value 2, stdErr 0.5 and percentile 1.96, the factor
	 * is about 1.63, giving roughly 1.23 to 3.27.
	 */
	private void setScaleParamEst(RegrParameterStats param, double paramValue,
			double stdErr, double percentile, int index) {
		double lower = MissingValue.getMissing();
		double upper = MissingValue.getMissing();
		if (!MissingValue.isMissing(stdErr)) {
			lower = paramValue / Math.exp(percentile * stdErr / paramValue);
			upper = paramValue * Math.exp(percentile * stdErr / paramValue);
		}
		param.setConfIntervalUpper(upper);
		param.setConfIntervalLower(lower);
		param.setParameterEstimate(paramValue);
		param.setRedundantFlag(false);
		param.setStandardError(stdErr);
	}

	/**
	 * The Hessian inverse is not read here, and the coefficient count follows the small-P rule
	 * applied to estParams.length. No standard errors, intervals or tests are set.
	 */
	private void fillParamStatsLargeP() {
		int numOfParam = settings.getDistType() == DistributionType.EXPONENTIAL ? (isAFTOutput() ? estParams.length : estParams.length - 1)
				: isAFTOutput() ? (isStrataModel() ? estParams.length - sigma.length : estParams.length - 1) : estParams.length - 2;
		for (int i = 0; i < numOfParam; i++) {
			RegrParameterStats paramStats = new RegrParameterStats();
			paramStatsList.add(paramStats);

			paramStats.setParameterIndex(i);
			paramStats.setParameterEstimate(estParams[i]);
			paramStats.setRedundantFlag(!redun.get(i));
			// A coefficient outside redun counts as zero, so it gets a degree of freedom only when
			// it is in redun and its estimate is nonzero.
			double parEst = redun.isIn(i) ? estParams[i] : 0;
			if (parEst != 0) {
				paramStats.setDegreeFreedom(1);
			}
		}
		// Unlike the small-P path, this adds every sigma element for non-AFT output too.
		if (settings.getDistType() != DistributionType.EXPONENTIAL) {
			for (int i = 0; i < sigma.length; i++) {
				scaleParam.add(new RegrParameterStats());
				scaleParam.get(i).setParameterEstimate(sigma[i]);
			}
		}
		if (!isAFTOutput()) {
			scaleParamTheta = new RegrParameterStats();
			scaleParamTheta.setParameterEstimate(theta[0]);
		}
	}

	public LiteDesignMatrix getDesignMatrix() {
		return designMatrix;
	}

	public void setDesignMatrix(LiteDesignMatrix designMatrix) {
		this.designMatrix = designMatrix;
	}

	public DenseSymMatrix getHessianMatrixInv() {
		return hessianMatrixInv;
	}

	public List<RegrParameterStats> getParamStatsList() {
		return paramStatsList;
	}

	public double[] getAlpha() {
		return estParams;
	}

	public List<RegrParameterStats> getScaleParamStats() {
		return scaleParam;
	}

	public RegrParameterStats getScaleParamThetaStats() {
		return scaleParamTheta;
	}

	public double[] getSigma() {
		return sigma;
	}

	public double[] getTheta() {
		return theta;
	}

	public CCBitSet getRedun() {
		return redun;
	}

	public boolean isLargeP() {
		return isLargeP;
	}

	public boolean isAFTOutput() {
		return isAFTOutput;
	}

	/**
	 * Only null means unstratified; an empty map still counts as stratified.
	 */
	public boolean isStrataModel() {
		return index2Stratum != null;
	}

	public Map<Integer, List<DataVal>> getIndex2Stratum() {
		return index2Stratum;
	}
}
