/*
 * Fits the three parameters of a distribution by maximum likelihood with an L-BFGS optimizer, and
 * can score a 3×3×3 grid of parameter points around an estimate. The data must be attached with
 * setTheData before runOptimizer is called. runOptimizer then loops: the optimizer says which
 * statistics it needs, one full pass over the data fills a statistics object from
 * PDFAccumStatsFactory, and the optimizer consumes the result until it stops. The optimizer from
 * the last run remains available through getOptimizer.
 */
package com.qualara.ac.paramdistfit.mle;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.aclifetime.LTDataStoreImpl;
import com.qualara.ac.acmath.optimizer.BaseOptAccumStats;
import com.qualara.ac.acmath.optimizer.ConverCrit;
import com.qualara.ac.acmath.optimizer.OptimSettings;
import com.qualara.ac.acmath.optimizer.lbfgs.LBFGSOptimizer;
import com.qualara.ac.paramdistfit.enums.DistributionType;
import com.qualara.ac.paramdistfit.mr.PDFUtils;
import com.qualara.ac.paramdistfit.settings.PDFSettings;
import com.qualara.analyticframework.api.Traversable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.log4j.Logger;

public class LBFGSLocalOptimizerHelper {
	private static final Logger log = Logger.getLogger(LBFGSLocalOptimizerHelper.class);
	
	protected PDFSettings settings = null;
	protected int group = -1;
	
	/**
	 * Read only by runOptimizer; checkNear iterates the store passed to it instead.
	 */
	private LTDataStoreImpl theData = null;
	
	/**
	 * Replaced on each runOptimizer call, so getOptimizer returns null until the first run.
	 */
	LBFGSOptimizer optim = null;
	
	public LBFGSLocalOptimizerHelper(PDFSettings settings, int group){
		this.settings = settings;
		this.group = group;
	}
	
	/**
	 * Returns the optimizer's stop reason; the fitted parameters are read afterwards from
	 * getOptimizer().getEstParams(). Truncation entries are applied after every data pass, so with
	 * a non-null map the statistics object must implement PDFTruncateUpdatable.
	 */
	public ConverCrit runOptimizer(Map<Double, Double> truncTimes, double[] initParams, DistributionType dist){
		//Initialize Optimizer and progress
		int maxNStepHalvings = 10;
		int nParams = 3;
		// Only three-parameter fits are supported; any other length fails before the optimizer is
		// built.
		if(initParams.length != nParams){
			throw new ACException(ACMessages.INTERNAL_ERROR);
		}
		
		OptimSettings optimSettings = new OptimSettings(settings.getOptSettings());
		// The same halving limit is later given to the statistics object, so the optimizer
		// settings and the accumulated step values agree on how many sub-steps a line search uses.
		PDFUtils.adjustOptimSettings(maxNStepHalvings, optimSettings);
		
		optim = new LBFGSOptimizer(nParams, optimSettings);
		optim.initialize(initParams);
		
		// In debug mode a list of exactly three values replaces the optimizer's start point. The
		// statistics object is still built from initParams, and the log still prints initParams.
		if(settings.isDebug()){
			//Override intial values from Inputs for debugging purpose
			if(settings.getDebugInitValues()!=null && settings.getDebugInitValues().size() == nParams){
				double[] debugInit = new double[3];
				for(int i=0; i<debugInit.length; i++){
					debugInit[i] = settings.getDebugInitValues().get(i);
				}
				
				optim.initialize(debugInit);
			}
			
			//Progress output
			log.info("\nOptimizer: initial values = " + Arrays.toString(initParams));
		}
		
		int accumStatsIndicator = 4;
		// Asks for the goodness-of-fit statistics class, without the AB variant and without
		// truncation. The object starts with indicator 4, the value logged with the objective and
		// the gradient.
		BaseOptAccumStats accumStats = PDFAccumStatsFactory.createAccumStats(dist, initParams, accumStatsIndicator, false, true, false);
		accumStats.setMinimizeObjFun(optimSettings.getMinimizeObjFun());
		accumStats.setNStepHalvings(maxNStepHalvings);
		
		double[] estParams = new double[nParams];
		
		int nDataPasses = 0;
		boolean optStopped = false;
		// Each round runs one data pass. processAccumStats returns true once the optimizer has
		// stopped, which ends the loop.
		while (optStopped == false) {
			accumStatsIndicator = optim.getAccumStatsIndicator();
			
			// Indicator 3 is a line-search pass: the statistics get the base point, the direction
			// and the initial coefficient, and return one objective value per step-halving. Any
			// other indicator evaluates the current estimates.
			if (accumStatsIndicator == 3) // function values of sub stepping
			{
				double[] estParamsPrev = optim.getEstParamsForStepHalving();
				accumStats.setEstParamsCur(estParamsPrev);
				
				double[] estParamsChg = optim.getEstParamsChange();
				accumStats.setEstParamsChg(estParamsChg);
				
				double initCoef = optim.getInitCoefForLineSearch();
				accumStats.setInitStep(initCoef);
				
				if(settings.isDebug()){
					log.info("params:"+Arrays.toString(optim.getEstParams()) + ","+"Parameters change: " +Arrays.toString(estParamsChg)+ " Initial coefficient = " +initCoef);
				}
			} else {
				optim.getEstParams(estParams);
				accumStats.setEstParams(estParams);
			}
			// Clears the totals from the previous pass, so each round starts from zero.
			accumStats.reset(accumStatsIndicator);
			
			//Data Pass
			//Pass data
			nDataPasses++;
			Traversable<double[]> iter = theData.getIterator();
			while(iter.hasNext()){
				accumStats.update(iter.next());
			}
			//Handle truncate points
			if(truncTimes != null){
				for(Map.Entry<Double,Double> truncTime:truncTimes.entrySet()){
					((PDFTruncateUpdatable)accumStats).updateForTruncateField(truncTime.getKey(), truncTime.getValue());
				}
			}
			// Flips the sign of the finished totals once every record and truncation term has been
			// added, and before the optimizer reads them.
			accumStats.changeSign();
			
			//Output progress messages if debug enabled
			if(settings.isDebug()){
				StringBuffer buf = new StringBuffer();
				buf.append("\nData pass = ");
				buf.append(nDataPasses);
				buf.append(",accumStatsIndicator = ");
				buf.append(accumStatsIndicator);
				buf.append(",params = ");
				buf.append(Arrays.toString(accumStats.getEstParams()));
				buf.append(",Iteration:" + optim.getNIterations());

				if (accumStatsIndicator == 3) {
					buf.append(",objFun SH values: ");
					buf.append(Arrays.toString(accumStats.getObjFunSHValues()));
				} else if (accumStatsIndicator == 4) {
					buf.append(",objFun value = ");
					buf.append(accumStats.getObjFun());

					buf.append(",gradient = ");
					buf.append(Arrays.toString(accumStats.getGradient()));
				}
				
				log.info(buf.toString());
			}
			
			//Process accumStats
			optStopped = optim.processAccumStats(accumStats);
		}
		
		double[] resParams = optim.getEstParams();
		
		if(settings.isDebug()){
			StringBuffer buf = new StringBuffer();

			buf.append("\nMLE (LBFS) Stopped.\nStop Reason = ");
			buf.append(optim.getStopReason().name());
			buf.append(",MLE estimated parameter values computed: ");
			buf.append(Arrays.toString(resParams));
			
			buf.append(", N iterations =  ");
			buf.append(optim.getNIterations());
			buf.append(", N data passes = ");
			buf.append(nDataPasses);
			buf.append(", LogLikeLihood:");
			buf.append(optim.getObjFunFinal());

			log.info(buf.toString());
		}
		
		
		return optim.getStopReason();

	}
	
	public void setTheData(LTDataStoreImpl theData){
		this.theData = theData;
	}
	
	public LBFGSOptimizer getOptimizer(){
		return optim;
	}

	/**
	 * Evaluates the objective at 27 points around estParams in a single data pass. It copies the
	 * values into objFunValues and returns the index of the smallest one. It returns -1 if no
	 * value is below Double.MAX_VALUE, for example when all of them are NaN. objFunValues must
	 * hold at least as many entries as the statistics return, and the search scans the caller's
	 * whole array.
	 */
	public int checkNear(LTDataStoreImpl theData, double[] estParams, double adjust, DistributionType dist, double[] objFunValues, double[] bestParams) {
		int nPoints = 27;
		int nEstParams = 3;
		double coefMu = 0.1;
		double coefTau = 0.1;
		double coefNu = 0.1;

		//get parameters change step
		double minMu = 0.1;
		double minTau = 0.1;
		double minNu = 0.1;
		
		// Each step is the larger of 0.1 and 110% of the estimate, times adjust. For estParams
		// {2.0, 0.05, 1.0} and adjust 1, the steps are 2.2, 0.1 and 1.1.
		double stepMu = Math.max(minMu, estParams[0] * (1.0 + coefMu)) * adjust;
		double stepTau = Math.max(minTau, estParams[1] * (1.0 + coefTau)) * adjust;
		double stepNu = Math.max(minNu, estParams[2] * (1.0 + coefNu)) * adjust;
		
		//generate the parameters
		ArrayList<double[]> estParamsArray = new ArrayList<double[]>();
		for (int i=0; i < nPoints; i++) {
			estParamsArray.add(new double[nEstParams]);
		}
		
		//copy the estimates into every row
		for (int i=0; i<nPoints; i++) {
			System.arraycopy(estParams, 0, estParamsArray.get(i), 0, nEstParams);
		}
		
		int iPoint = 0;
		// Point index = iMu*9 + iTau*3 + iNu, and offset slot 0 is unchanged, slot 1 is +step and
		// slot 2 is −step. So index 0 is the original estimate and index 13 is all three
		// parameters raised.
		for (int iMu=0; iMu<3; iMu++) {
			double mu = estParams[0];
			if (iMu==1) {
				mu += stepMu;
			} else if (iMu==2) {
				mu -= stepMu;
			}
			for (int iTau=0; iTau<3; iTau++) {
				double tau = estParams[1];
				if (iTau==1) {
					tau += stepTau;
				} else if (iTau==2) {
					tau -= stepTau;
				}
				for (int iNu=0; iNu<3; iNu++) {
					double nu = estParams[2];
					if (iNu==1) {
						nu += stepNu;
					} else if (iNu==2) {
						nu -= stepNu;
					}
					estParamsArray.get(iPoint)[0] = mu;
					estParamsArray.get(iPoint)[1] = tau;
					estParamsArray.get(iPoint)[2] = nu;
					iPoint++;
				}
			}
		}
		
		//Initialize
		int accumStatsIndicator = 3;
		double[] params = {0.0, 0.0, 0.0};
		// Indicator 3 makes the statistics produce one objective per grid point. The factory's
		// goodness branch yields GzLogLogisticAccumStats for LOGLOGISTIC and GzGammaAccumStats for
		// WEIBULL and LOGNORMAL.
		BaseOptAccumStats accumStats = PDFAccumStatsFactory.createAccumStats(dist, params, accumStatsIndicator, false, true, false);
		
		if(dist == DistributionType.LOGLOGISTIC){
			((GzLogLogisticAccumStats)accumStats).setParamsArray(estParamsArray);
		}else{
			((GzGammaAccumStats)accumStats).setParamsArray(estParamsArray);
		}
		
		//Data Pass
		//Pass data
		Traversable<double[]> iter = theData.getIterator();
		while(iter.hasNext()){
			accumStats.update(iter.next());
		}
		
		accumStats.changeSign();
		double[] accumObjFunValues = accumStats.getObjFunSHValues();
		System.arraycopy(accumObjFunValues, 0, objFunValues, 0, accumObjFunValues.length);
		
		//find minimum
		double objFunMin = Double.MAX_VALUE;
		int iBest = -1;
		// The strict comparison keeps the first index among tied minima.
		for (int i = 0; i<objFunValues.length; i++) {
			if (objFunValues[i] < objFunMin) {
				objFunMin = objFunValues[i];
				iBest = i;
			}
			
		}
		return iBest;
	}
	
}
