/*
 * Fits a lifetime distribution to one group's data by maximum likelihood, and falls back to median
 * rank regression when the optimizer does not converge. estimateMLE takes starting parameters from
 * the settings or from one pass over the data store. It solves uncensored lognormal data without
 * truncation in closed form, and otherwise hands the work to PDFLocalOptimizerHelper. If that run
 * fails, there is no truncation and there are at least two failure points, estimateMRR supplies
 * new start values for a second run, and its own estimates are kept if that run also fails.
 * setTheData must be called before estimateMLE, and before estimateMRR on left or interval
 * censored data, because those paths iterate the data store.
 */
package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.aclifetime.LTDataStoreImpl;
import com.qualara.ac.aclifetime.dp.base.SingletonMessageService;
import com.qualara.ac.acmath.optimizer.ConverCrit;
import com.qualara.ac.paramdistfit.base.PDFConstants;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.MedianRankEstimation;
import com.qualara.ac.paramdistfit.enums.ParamEstimationMethod;
import com.qualara.ac.paramdistfit.i18n.Messages;
import com.qualara.ac.paramdistfit.medianrank.ReliaSoft;
import com.qualara.ac.paramdistfit.medianrank.StandardMedianRankRegression;
import com.qualara.ac.paramdistfit.mle.lognormal.PDFLogNormalInitValues;
import com.qualara.ac.paramdistfit.model.PDFGroupMRRResult;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;
import com.qualara.ac.paramdistfit.mr.PDFReduceResult;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class PDFEstimatorHelper {
	private static final Logger log = Logger
			.getLogger(PDFEstimatorHelper.class);

	/**
	 * Shared message service; every user-facing warning from this class goes through it, while
	 * debug output goes to the logger or the console.
	 */
	private SingletonMessageService messgeServ = SingletonMessageService
			.getInstance();
	// external parameters
	protected PDFSettings settings = null;

	// internal variables
	protected int group = -1;

	/**
	 * Iterated for start values, the closed-form lognormal log-likelihood, the optimizer and
	 * ReliaSoft; it stays null until setTheData is called.
	 */
	private LTDataStoreImpl theData = null;

	public PDFEstimatorHelper(PDFSettings set, int groupInd) {
		settings = set;
		group = groupInd;
	}

	public void estimateMLE(PDFReduceResult result, PDFGroupResult grRes,
			DistributionType dist, String groupStr,
			boolean checkInitValuesInSettings, boolean computeCI) {

		double[] params = null;
		// The exponential has one parameter and every other distribution has two; this count
		// decides whether the user's start values can be used.
		int nPars = dist == DistributionType.EXPONENTIAL ? 1 : 2;
		boolean userInitValues = false;
		PDFInitValues starter = null;
		// get initial parameter values
		if (checkInitValuesInSettings && settings.getInitialValues() != null
				&& settings.getInitialValues().size() == nPars) {
			// User values are used only when the flag is set and the list size equals nPars
			// exactly, so a list of two values for an exponential fit falls back to estimating the
			// start values.
			List<Double> initVals = settings.getInitialValues();
			params = new double[nPars];
			params[0] = initVals.get(0);
			if (nPars > 1) {
				params[1] = initVals.get(1);
			}
			userInitValues = true;
			if (settings.isDebug()) {
				if (settings.isPrintScreen()) {
					System.out
							.print("\nMLE initial values from settings: "
									+ Arrays.toString(params)
									+ ", group="
									+ group
									+ "\n");
				}
				log.info("MLE initial values from settings: "
						+ Arrays.toString(params) + ", group=" + group);
			}
		} else {// estimate initial values if not supplied by user
			// The starter is kept so that the lognormal branch below can reuse its sums without a
			// second data pass.
			starter = PDFAccumStatsFactory.createInitValues(dist, false);
			Traversable<double[]> iter = theData.getIterator();
			while (iter.hasNext())
				starter.updateForRecord(iter.next());
			boolean ok = starter.computeInitValues();
			if (!ok) {
				// even initial values estimation fails, no hope to compute MLE
				// estimates
				if (settings.isDebug()) {
					if (settings.isPrintScreen()) {
						System.out
								.print("\nMLE initial values not computed, group="
										+ group + "\n");
					}
					log.info("MLE initial values not computed, group=" + group
							+ "\n");
				}
				// Returning here leaves grRes and result untouched, with no parameters and the
				// model not built.
				return; // no initial values; we lose,
			}
			params = starter.getInitValues();
			if (settings.isDebug()) {
				if (settings.isPrintScreen()) {
					System.out
							.print("\nMLE initial values computed: "
									+ Arrays.toString(params) + ", group="
									+ group + "\n");
				}
				log.info("\nMLE initial values computed: "
						+ Arrays.toString(params) + ", group=" + group + "\n");
			}
		}

        // The key is used only in log lines: a compared pair is joined as first_second, for
        // example "1_2", and otherwise the group index is used.
        String key = "";
        if(result.getCompareGroups()!=null){
            key = result.getCompareGroups().first +"_" +result.getCompareGroups().second;
        }else{
            key = String.valueOf(result.getGroup());
        }

		log.info("Initial values for group:"+ key+" are " + Arrays.toString(params));



		// The start values are stored in grRes before any fitting, so grRes holds parameters even
		// if the later steps fail.
		grRes.setParams(params);
		// special case, LogNormal, F only
		if (dist == DistributionType.LOGNORMAL
				&& settings.getTruncationFieldIndex() == -1) {
			// With user start values the starter is still null, so one data pass builds it only
			// for the censoring check and the log sums; computeInitValues is not needed on this
			// path.
			if (starter == null) {
				starter = PDFAccumStatsFactory.createInitValues(dist, false);
				Traversable<double[]> iter = theData.getIterator();
				while (iter.hasNext())
					starter.updateForRecord(iter.next());
			}
			PDFLogNormalInitValues theStart = (PDFLogNormalInitValues) starter;
			// Censored data skips the closed form and falls through to the optimizer with the same
			// start values.
			if (!theStart.isHasCensored()) {// no censoring, simple formulas work
				estimateLogNormalFonly(theStart, grRes, computeCI);
				if (grRes.isModelBuilt()) {
					result.setModelBuilt(true);
				}
				return;

			}

		}

		// With useAB false, the params are given on their natural scale and transformed inside the
		// helper. The helper writes its estimates into result.getGroupRes().
		ConverCrit crit = runOptimizer(result, params, false, dist, computeCI);

		if (PDFUtils.hasConverged(crit)) {
			grRes.setModelBuilt(true);
			result.setModelBuilt(true);
			grRes.setEstMethod(ParamEstimationMethod.MLE);
		} else {
			// Only user-supplied start values trigger this warning; estimated start values that
			// fail to converge pass without a message here.
			if (userInitValues) { // user-supplied values did not work
				if (groupStr != null) {
					messgeServ.sendWarningMessage(
							Messages.MLE_NOT_CONVERGE_GROUP, groupStr);
				} else {
					messgeServ.sendWarningMessage(Messages.MLE_NOT_CONVERGE,
							null);
				}
			}
			// turn to MRR
			// consider using MRR only if there is no truncation and there are
			// at least 2 failure time points
			boolean turnToMRR = true;
			// A non-empty truncation map disables the MRR fallback entirely.
			if (result.getTruncationTimes() != null
					&& result.getTruncationTimes().size() > 0) {
				log.info("Truncation cases, ignore MRR");
				turnToMRR = false;
			}
			if (turnToMRR) {
				boolean has2Fails = result.has2Failures();
				if (!has2Fails) {
					log.info("Failure time points <2, ignore MRR");
					turnToMRR = false;
				}
			}
			if (turnToMRR) {
				if (settings.isDebug()) {
					log.info("\n MLE try MRR method to get the initial values!");
				}
				// innerMLE true tells estimateMRR not to build a new MRR info object, so the
				// mrrInfo read below is whatever grRes already held.
				estimateMRR(result, grRes, dist, true);
				if (grRes.isModelBuilt()) {
					result.setModelBuilt(true);
					// The copies preserve the MRR estimates, because the second optimizer run may
					// overwrite the group parameters.
					double[] initParams = grRes.getParams().clone();
					double[] mrrParams = initParams.clone(); // may be needed
																// later

					PDFGroupMRRResult mrrInfo = grRes.getMrrInfo();
					if (settings.isDebug()) {
						log.info("\nMLE initial values computed by MRR: "
								+ Arrays.toString(initParams) + ", group="
								+ group + "\n");
					}
                    if(result.getCompareGroups()!=null){
                        key = result.getCompareGroups().first +"_" +result.getCompareGroups().second;
                    }else{
                        key = String.valueOf(result.getGroup());
                    }
                    log.info("Initial values for group:"+ key+" from MRR are " + Arrays.toString(initParams));

					// The second run starts from the MRR estimates instead of the original start
					// values.
					crit = runOptimizer(result, initParams, false, dist,
							computeCI); // run again
					if (PDFUtils.hasConverged(crit)) {
						grRes.setModelBuilt(true);
						result.setModelBuilt(true);
						grRes.setEstMethod(ParamEstimationMethod.MLE);
					}
					else {
						// go back to MRR values
						grRes.setModelBuilt(true);
						result.setModelBuilt(true);
						grRes.setEstMethod(ParamEstimationMethod.MRR);
						grRes.setParams(mrrParams);
						if (grRes.getDistribution() == DistributionType.LOGLOGISTIC) {
							grRes.setLogLogMuSigma(mrrParams.clone());
						}

						grRes.setMrrInfo(mrrInfo);
						if (groupStr != null) {
							// NOTE: this message implies "use MRR"
							messgeServ.sendWarningMessage(
									Messages.MLE_NOT_VALID_USE_MRR_GROUP,
									groupStr);
						} else {
							messgeServ
									.sendWarningMessage(Messages.MLE_NOT_VALID_USE_MRR);
						}
					}
				}
			}

		}

		// A converged MLE run with intervals requested but no CI parameters stored is reported
		// with the Hessian warning; crit here may come from the first or the second run.
		if (PDFUtils.hasConverged(crit) && computeCI
				&& grRes.getCIparams() == null
				&& grRes.getEstMethod() == ParamEstimationMethod.MLE) {
			if (groupStr != null) {
				SingletonMessageService.getInstance().sendWarningMessage(
						Messages.ALG_MLE_HESSIAN_NON_PD_GROUP, groupStr);
			} else {
				SingletonMessageService.getInstance().sendWarningMessage(
						Messages.ALG_MLE_HESSIAN_NON_PD, groupStr);
			}
		}
		// Without a group string, the redundant-Hessian warning is sent only when group is -1.
		if (crit == ConverCrit.REDUNDANT_HESSIAN) {
			if (groupStr != null) {
				SingletonMessageService.getInstance().sendWarningMessage(
						Messages.ALG_MLE_HESSIAN_REDUNDANT_GROUP, groupStr);
			} else {
				if (group == -1) {
					SingletonMessageService.getInstance().sendWarningMessage(
							Messages.ALG_MLE_HESSIAN_REDUNDANT, groupStr);
				}
			}

		}
	}

	// compute estimates for F only
	void estimateLogNormalFonly(PDFLogNormalInitValues initEstimator,
			PDFGroupResult groupRes, boolean computeCI) {
		// Closed-form lognormal MLE: mu is the weighted mean of the log times and sigma uses the
		// divisor N, not N-1. For log times 0 and 2 with weight 1 each, mu = 1, (4 - 4/2)/2 = 1
		// and sigma = 1.
		double sumLogTimes = initEstimator.getTotalLogTime();
		double N = initEstimator.getTotalWeight();
		double mu = sumLogTimes / N;
		// the MLE of sigma^2 is as follows
		double sigma = Math.sqrt((initEstimator.getTotalSumSquaresLogT() - sumLogTimes
				* sumLogTimes / N)
				/ N);
		double[] estPars = new double[2];
		estPars[0] = mu;
		estPars[1] = sigma;
		groupRes.setParams(estPars);
		// need to compute the loglikelihood
		double loglik = 0.;
		// Each record adds its weight times the lognormal log density, which is -(½ln2π + ln σ +
		// ln t + x²/2) with x = (ln t - mu)/sigma.
		Traversable<double[]> iter = theData.getIterator();
		double lnSigma = Math.log(sigma);
		while (iter.hasNext()) {
			double[] rec = iter.next();
			// number of fails = rec[2] by formatting
			double lnT = Math.log(rec[0]);
			double x = (lnT - mu) / sigma;
			loglik -= rec[2]
					* (PDFConstants.halfLn2Pi + lnSigma + lnT + 0.5 * x * x);
		}
		groupRes.setLogLikelihood(loglik);
		groupRes.setModelBuilt(true);

		if (computeCI) { // simple formulas again
			// n is the record count, kept apart from the total weight N. S rescales sigma to the
			// n-1 divisor for the t interval on mu, and chi-square quantiles bound sigma. A
			// confidence level of 0.95 gives alpha = 0.05 and quantiles at 0.975 and 0.025.
			double n = initEstimator.getTotalCount();
			double S = sigma * Math.sqrt(n / (n - 1.));
			double alpha = 1. - settings.getConfidenceLevel();
			double t = DistributionFunctions.idfT(1. - 0.5 * alpha, n - 1.);
			double[] ci = new double[4];
			double half = t * S / Math.sqrt(n);
			ci[0] = mu - half;
			ci[1] = mu + half;
			double chiSq1 = DistributionFunctions.idfChi(1. - 0.5 * alpha,
					n - 1.);
			double chiSq2 = DistributionFunctions.idfChi(0.5 * alpha, n - 1.);
			// The larger chi-square quantile gives the lower sigma bound, so ci holds mu low, mu
			// high, sigma low and sigma high, in that order.
			ci[2] = sigma * Math.sqrt(n / chiSq1);
			ci[3] = sigma * Math.sqrt(n / chiSq2);
			groupRes.setCIparams(ci);
			if (settings.isDebug()) {

				log.info("\nLogNormal (only F): params=" + Arrays.toString(estPars)
						+ ", loglik=" + loglik + ", N=" + n + "\nalpha="
						+ alpha + ", t=" + t + " S=" + S + ", ChiSQ=" + chiSq1
						+ ", " + chiSq2);
				log.info("\nCI for LogNormal with F only: " + Arrays.toString(ci));
			}
		}

	}

	// optimization part
	ConverCrit runOptimizer(PDFReduceResult result, double[] params,
			boolean useAB, DistributionType dist, boolean computeCI) {
		// A new helper is built for each call with the same settings, group and data store, so
		// nothing carries over between optimizer runs.
		PDFLocalOptimizerHelper helper = new PDFLocalOptimizerHelper(settings, group);
		helper.setTheData(theData);
		return helper.runOptimizer(result.getGroupRes(),result.getTruncationTimes(), params, useAB, dist,
				computeCI);
	}

	public void estimateMRR(PDFReduceResult result, PDFGroupResult grpResult,
			DistributionType dist, boolean innerMLE) {

        StandardMedianRankRegression mrrEstimator = null;
        // A null group result is replaced by the reduce result's own group result.
        if (grpResult == null) {
            grpResult = result.getGroupRes();
        }

        
        // Any left or interval censored weight selects ReliaSoft; otherwise standard MRR works
        // from the uncensored counts, the right censored counts and the time points, without
        // reading theData.
        double leftOrInterval = result.computeTotalLeftCensored()
                + result.computeTotalIntCensored();
        // left or interval censored data require the ReliaSoft method
        if (leftOrInterval > 0.) { // use ReliaSoft
        	log.debug("Using Reliasoft because the count of left and interval=" + leftOrInterval);
            ReliaSoft relSoft = new ReliaSoft(settings, dist, innerMLE);
            boolean estOK = relSoft.estimate(theData);
            if (!estOK) {
            	log.debug("ReliaSoft estimation failed.");
                // On failure grpResult is left unchanged and the model is not marked built.
                return;
            }
            mrrEstimator = relSoft.getMedianRankRegression();
        } else { // do Standard MRR
        	log.debug("Using Standard MRR");
            mrrEstimator = new StandardMedianRankRegression(settings, dist);

            mrrEstimator.computeMON(result.getUncensored(),result.getRightCensored(),result.getTimePoints());
            mrrEstimator.estimateMedianRanks();
            mrrEstimator.estimateDistParams();
        }

		// The parameters are stored even when some are missing, but the model is marked built only
		// when none are missing.
		grpResult.setParams(mrrEstimator.getParams());
		if (dist == DistributionType.LOGLOGISTIC) {
			grpResult.setLogLogMuSigma(mrrEstimator.getParams().clone());
		}

		if (!isParamMissing(mrrEstimator.getParams())) {
			grpResult.setModelBuilt(true);
			result.setModelBuilt(true);
			grpResult.setEstMethod(ParamEstimationMethod.MRR);
			// compute correlation coefficient
			double corrCoeff = MissingValue.getMissing();
			if (!innerMLE) { // not needed if this estimation is a part of MLE
				corrCoeff = mrrEstimator.getCorrCoeff();
				if (corrCoeff > 1.) {// rounding errors
					corrCoeff = 1.;
				}
				PDFGroupMRRResult mrrInfo = new PDFGroupMRRResult();
				grpResult.setMrrInfo(mrrInfo);
				mrrInfo.setCorrCoeff(corrCoeff);
				mrrInfo.setRSquared(mrrEstimator.getRSquared());

				if (settings.getFlagOfExportRegressionPlot()) {
					mrrInfo.setRankRegressionX(mrrEstimator.getRankRegressionX());
					mrrInfo.setRankRegressionY(mrrEstimator.getRankRegressionY());
					// slope and intercept
					double slope = mrrEstimator.getSlope();
					double intercept = mrrEstimator.getIntercept();
					// RRX regresses x on y, giving x = a + b·y; solving for y gives slope 1/b and
					// intercept -a/b, which is what the next two lines compute.
					if(settings.getMedianRankEstimationMethod() == MedianRankEstimation.RRX){
						// invert slope and intercept
						slope = 1 / slope;
						intercept = -intercept * slope;
					}
					mrrInfo.setSlope(slope);
					mrrInfo.setIntercept(intercept);
					

				}
				if (settings.getFlagOfExportMediaRankRegPlot()) {
					mrrInfo.setFailureTimes(mrrEstimator.getFailureTimes());
					mrrInfo.setMedianRanks(mrrEstimator.getMedianRanks());

				}
			}
			if (settings.isDebug()) {
				if (settings.isPrintScreen()) {
					System.out.print("\nEstimated MRR for group = " + group
							+ ", params ="
							+ Arrays.toString(mrrEstimator.getParams())
							+ ", corr. coeff.=" + corrCoeff + ", R squared="
							+ mrrEstimator.getRSquared() + "\n");
				}
				log.info("\nEstimated MRR for group = " + group + ", "
						+ " params =" + Arrays.toString(mrrEstimator.getParams())
						+ ", corr. coeff.=" + corrCoeff + ", R squared="
						+ mrrEstimator.getRSquared() + "\n");
			}
		} else {
			if (settings.isDebug()) {
				if (settings.isPrintScreen()) {
					System.out.print("\n***Problem estimating MRR for group = "
							+ group);
				}
				log.info("\n***Problem estimating MRR for group = " + group);
			}
		}
	}

	/**
	 * Returns true if any entry is missing; an empty array returns false.
	 */
	private boolean isParamMissing(double[] param) {
		boolean notMissing = true;
		for (int i = 0; i < param.length; i++) {
			notMissing = notMissing && !MissingValue.isMissing((param[i]));
		}
		return !notMissing;

	}

	public int getGroup() {
		return group;
	}


    public void setTheData(LTDataStoreImpl theData) {
			this.theData = theData;
	}


}
