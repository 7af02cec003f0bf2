package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.LTDataStoreImpl;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.acmath.optimizer.ConverCrit;
import com.qualara.ac.acmath.optimizer.OptimSettings;
import com.qualara.ac.acmath.optimizer.UCPassiveOptimizer;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.enums.PDFDistributionType;
import com.qualara.ac.paramdistfit.model.PDFGroupResult;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Drives the passive optimizer. The optimizer says what statistics it needs, and this class makes
 * the data passes and hands the statistics back until it stops.
 */
public class PDFLocalOptimizerHelper {

	private static final Logger log = Logger
			.getLogger(PDFLocalOptimizerHelper.class);

	// external parameters
	protected PDFSettings settings = null;

	// internal variables
	protected int group = -1;

	private LTDataStoreImpl theData = null;

	public PDFLocalOptimizerHelper(PDFSettings set, int groupInd) {
		settings = set;
		group = groupInd;
	}

	public ConverCrit runOptimizer(PDFGroupResult result, Map<Double, Double> truncationTimes, double[] params,
								   boolean useAB, DistributionType dist, boolean computeCI) {

		// Fixed for every run: six step-halvings, matching setNStepHalvings(6) below, and
		// maximization because the objective is the log-likelihood.
		OptimSettings optSet = settings.getOptSettings();
		// need to compute all step-halving values
		optSet.setAllSHValues(true);
		optSet.setMaxStephalvings(6);
		optSet.setStartIterForCS(0);
		optSet.setNFisherIter(0);
		optSet.setMinimizeObjFun(false);
		// the optimizer is constructed with the number of estimated parameters
		int nPars = 2;
		if (dist == DistributionType.EXPONENTIAL) {
			nPars = 1;
		}

		UCPassiveOptimizer optim = new UCPassiveOptimizer(nPars, optSet); // that
		// is
		// the
		// optimizer
		// for
		// 1Dist
		double[] initPars = params.clone();
		// allow for transformed and non-transformed parameters
		if (!useAB) { // they have not been transformed yet
			// The transform works in place on the clone, so the caller's params array is never
			// changed.
			PDFUtils.transformParams(initPars, PDFDistributionType.fromDistType(dist,
					false));
		}
		optim.initialize(initPars);
		if (settings.isDebug()) {
			if (useAB) {
				log.info("Optimizer:Use the alpha/beta non-transformed formula in optimizer ");
			} else {
				log.info("Optimizer:Use the omega/tau transformed formula in optimizer ");
			}
		}
		log.info("Optimizer: initial values:"+Arrays.toString(initPars));
		

		BaseOptAccumStats accumStats = PDFAccumStatsFactory.createAccumStats(
				dist, initPars, 2, useAB, false, false);
		// A null accumStats means the distribution is unsupported; that is an internal error.
		if (accumStats == null) {
			System.out.print("\nUnsupported distribution!");
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		// Must equal the optimizer's maximum step-halvings set above.
		accumStats.setNStepHalvings(6); // need this many steps

		// we will have to crunch through all steps, and format parameter
		// estimates
		// from the optimizer
		// some things will be needed many times
		boolean optStopped = false;

		double[] estParams = new double[nPars]; // need for transformation back
		int nDataPasses = 0; // number of data passes

		while (!optStopped) {

			boolean needDataPass = true; // only needed if the data were not
			// read to get step halving values
			int accumStatsIndicator = optim.getAccumStatsIndicator(); // obtain
																		// accum
			// stats indicator
			// and set
			// necessary flags
			if (accumStatsIndicator == 1) { // computation for start values is
											// needed
				accumStatsIndicator = 2;
			} // no need to compute initial values twice or more
			// Step-halving evaluation: the statistics need the previous point, the change
			// direction and the first step coefficient before the data are re-read.
			if (accumStatsIndicator == 3) { 
				needDataPass = true; 
				// have to re-read to compute new values double[]
				double[] estParamsPrev = optim.getEstParamsForStepHalving();
				accumStats.setEstParamsCur(estParamsPrev); // need to set for
															// function
				// evaluation
				double[] estParamsChg = optim.getEstParamsChgForStepHalving();
				accumStats.setEstParamsChg(estParamsChg);
				double initCoef = optim.getInitCoefForStepHalving();
				accumStats.setInitStep(initCoef);
			} // here no data pass for step-halving values
			else if (accumStats instanceof PDFStepHalfSaver
					&& ((PDFStepHalfSaver) accumStats).getGradientStepHalf() != null) {
				// reached only if there are step halving values set, for
				// example after start values are computed
				needDataPass = false; 
				((PDFStepHalfSaver) accumStats).setGradientAndHessianByMaxSH(); 
				// find maximum
				// step-halving value
			} 
			else {
				// Plain evaluation at the current point. A non-positive Weibull alpha or beta ends
				// the run at once without storing params on result.
				optim.getEstParams(estParams);
				if (useAB
						&& dist == DistributionType.WEIBULL
						&& (estParams[0] <= 0. || estParams[1] <= 0.)) { 
					// special case for Weibull in the alpha/beta case
					return ConverCrit.COMPLETE_SEPARATION;
				}
				accumStats.setEstParams(estParams); // in case the data need to
													// be re-read
			}
			// the logic in the next chunk may have to be improved (let
			// accumStats decide?)
			if (needDataPass) { 
				// Reset must precede the pass, or sums from the previous evaluation would be added
				// in.
				accumStats.reset(accumStatsIndicator);
				// was set earlier to indicate what is needed from the stats
				// this reset method is special in accumStats: even accumulators
				// for step-halving grad and hess values are reset
				nDataPasses++;
				Traversable<double[]> iter = theData.getIterator();
				while (iter.hasNext()) {
					accumStats.update(iter.next());
				}
				// Truncation terms are added after all records. accumStats must implement
				// PDFTruncateUpdatable, or the cast throws.
				if (truncationTimes!=null) {
					for (Map.Entry<Double, Double> truncTime:truncationTimes.entrySet()) {
						// might be an empty set if no sucessess before truncation
						//Next step for truncation time K1. The second parameter of function updateForTruncateField should be value of last truncation time before current, K1, i.e., the time before tk we calculated before.
	
						((PDFTruncateUpdatable) accumStats).updateForTruncateField(truncTime.getKey(),truncTime.getValue());
					}
				}

			}
			// in order to pass the sign change problem down to all levels, have
			// to change the sign of hessian outside of the accum stats object
			if (accumStatsIndicator != 3) { // we are not doing additional
											// evaluations
				if (accumStatsIndicator == 2) { // this will be the case only at
												// the time when all data passes
												// are done
					accumStats.getHessian().changeSign(); // accumStats does not
															// see the minus
															// sign
				}
				// this is the only option left (neither 1, nor 3) as explained
				// (only for MLE)
			}
			// The Hessian is sign-flipped above only when the indicator is 2. There is no
			// iteration cap here, so the loop ends only when this returns true.
			optStopped = optim.processAccumStats(accumStats);
			if (settings.isDebug()) {
				if (accumStatsIndicator == 2) { 
					log.info("Parameter = " + Arrays.toString(accumStats.getEstParams())+" LL value = "+accumStats.getObjFun()+" gradient = " + Arrays.toString(accumStats.getGradient()) + "\nHessian = " +Arrays.toString(accumStats.getHessian().getMatrix())+ "\nIteration:"+optim.getNIterations());
					
				}
			}

		}
		// code can reach this place only if optimization is stopped
		if (settings.isDebug()) {				
			log.info("\nMLE Stopped. Stop Reason:"+optim.getStopReason().name());		
		}
		// take the optimization result
		double[] res = optim.getEstParams(); // with transformation
		// res stays on the transformed scale for the log-logistic copy, the confidence intervals
		// and the log lines. Only res1 is back-transformed.
		double[] res1 = new double[nPars];
		res1[0] = res[0];
		if (nPars > 1) {
			res1[1] = res[1];
		}
		if(dist == DistributionType.LOGLOGISTIC){			
			double[]loglogMuSigma = new double[2];
			loglogMuSigma[0] = res[0];
			// The log-logistic copy squares the transformed second parameter, taken before
			// back-transformation.
			loglogMuSigma[1] = res[1]*res[1];
			result.setLogLogMuSigma(loglogMuSigma);
		}
		if (!useAB) {
			PDFUtils.backTransformParams(res1, PDFDistributionType.fromDistType(dist,
					false)); // back-transform!
		}

		result.setParams(res1);
		result.setLogLikelihood(optim.getObjFunFinal());

		// Intervals are computed only after convergence, from the transformed estimates and the
		// optimizer's inverse Hessian.
		if (computeCI && PDFUtils.hasConverged(optim.getStopReason())) {
			// apparently, the accum stats object will not contain a good
			// FTransFisher now
			DenseSymMatrix invHess = optim.getHessianGI();
			double confLevel = settings.getConfidenceLevel();
			PDFUtils.computeCI(result, useAB, dist, res, invHess, confLevel);
			if (settings.isDebug()) {
				log.info("\nOptimizer: Hessian Inverse = " + Arrays.toString(invHess.getMatrix()));
			}
		}
		if (settings.isDebug()) {
			if (settings.isPrintScreen()) {
				System.out.print("\nMLE transformed parameter values computed: "
						+ Arrays.toString(res) + ", back-transformed: "
						+ Arrays.toString(res1) + ", group=" + group + "\n");
				System.out.print("Optimizer Stop reason: "
						+ optim.getStopReason() + " "
						+ "N iterations = " + optim.getNIterations()
						+ ", N data passes = " + nDataPasses + "\n");
				if (result.getCIparams() != null) {
					System.out.print("\nConfidence intervals: "
							 + Arrays.toString(result.getCIparams()));

				}
			}
			log.info("\nOptimizer: MLE estimated parameter values computed: "
					+ Arrays.toString(res) + ", group="
					+ group + "\n" 
					+ "Optimizer Stop reason: "
					+ optim.getStopReason() + " "
					+ "N iterations = " + optim.getNIterations()
					+ ", N data passes = " + nDataPasses + "\n");

		}
		// Callers test this stop reason with PDFUtils.hasConverged.
		return optim.getStopReason();
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}


	public void setTheData(LTDataStoreImpl theData) {
		this.theData = theData;
	}

}
