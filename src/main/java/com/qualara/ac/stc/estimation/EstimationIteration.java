/*
 * Fits per-location cluster memberships (zJ) for one theta over a fixed number of steps, then
 * computes a log-likelihood. In each step of doIteration, the current statistics give each
 * location's prior cluster probabilities (pis) and the shared cluster coefficients (betas). The
 * betas then give per-cluster variance constants, and each location's zJ is rewritten from its pis
 * and per-cluster log densities. postEstimation reuses the betas, variances and pis left by the
 * last step, so it must follow a doIteration that ran at least one step. With debug detail on,
 * setLocations must be called first because the logging reads coordinates.
 */
package com.qualara.ac.stc.estimation;

import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.stc.settings.STCSettings;
import com.qualara.ac.stc.statistics.STCClusterSpecificParameters;
import com.qualara.ac.stc.statistics.STCPDFOfMultivariateNormal;
import com.qualara.ac.stc.statistics.STCPriorClusteringProbability;
import com.qualara.ac.stc.statistics.STCVariance;
import com.qualara.ac.stc.statistics.STCVarianceConst;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class EstimationIteration {

	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private static Logger log = Logger.getLogger(EstimationIteration.class);
	private double theta = 0.5;
	/**
	 * Read from settings. doIteration runs exactly this many steps with no convergence test, and a
	 * value of zero runs none and leaves betas and variances unset.
	 */
	private int maxIterations = 100;
	private Map<Integer, STCLocationStatistics> locationInfos = null;
	private List<double[]> betas;
	private int currentStep = 0;
	/**
	 * This stays NaN until postEstimation runs.
	 */
	private double loglikeValue = Double.NaN;
	private STCSettings settings = null;
	// Mapping location id with pis.
	private Map<Integer, double[]> pis = null;
	/**
	 * Holds one entry per cluster and is rebuilt every step. postEstimation uses the set from the
	 * final step.
	 */
	private STCVariance[] variances = null;
	
	/**
	 * This is read only by the debug-detail logging, which takes coordinates 0 and 1 of the
	 * location with each map key.
	 */
	private STLocations locations = null;


	public EstimationIteration(double theta, STCSettings settings,
			Map<Integer, STCLocationStatistics> locationInfos) {
		this.theta = theta;
		this.maxIterations = settings.getMaxIterations();
		this.locationInfos = locationInfos;
		this.currentStep = 0;
		this.loglikeValue = Double.NaN;
		this.settings = settings;
		pis = new HashMap<Integer, double[]>(); 
	}

	public void doIteration() {
		int numOfCluster = settings.getClusterNumber();
		int numOfBasisPolynomial = settings.getBasisPolynomials();

		// This logs the parameters when DEBUG is enabled. The debug-detail block below logs them
		// again when that setting is on.
		if (log.isDebugEnabled()&&log.isEnabledFor(Level.INFO)) {
			log.info("Paramters:Theta:" + theta + ";numOfCluster:"
					+ numOfCluster + ";maxIterations:" + maxIterations
					+ ";location number:" + locationInfos.size());
		}
		
		if(settings.isDebugDetail()){
			if(log.isEnabledFor(Level.INFO)){
				log.info("Paramters:Theta:" + theta + ";numOfCluster:"
						+ numOfCluster + ";maxIterations:" + maxIterations
						+ ";location number:" + locationInfos.size());
			}
			if(log.isEnabledFor(Level.INFO)){
				log.info("Init zJ[]:");
			}
			for(Entry<Integer, STCLocationStatistics> ele : locationInfos.entrySet()){
				StringBuffer zJs = new StringBuffer();
				Integer point = ele.getKey();
				zJs.append("Pi:\nLocation:"+
				locations.getLocation(point).getCoordinate(0)+","+
					      locations.getLocation(point).getCoordinate(1));
				zJs.append(";");
				double[] zJ = ele.getValue().getzJ();
				for (int i = 0; i < zJ.length; i++) {
					zJs.append(zJ[i]);
					if (i != zJ.length - 1) {
						zJs.append(",");
					}
				}
				if(log.isEnabledFor(Level.INFO)){
				log.info(zJs.toString());
				}
			}
		}
		
		// The locations are traversed multiple times here.
		while (currentStep < maxIterations) {
			if(settings.isDebugDetail()&&log.isEnabledFor(Level.INFO)){
				log.info("current step:"+currentStep);
			}
			// Clear all the old pis and use new pis to re-estimate.
			pis.clear();
			// Compute the pi first.
			STCPriorClusteringProbability piCompute = new STCPriorClusteringProbability(
					theta);
			// Compute beta.
			STCClusterSpecificParameters betaCompute = new STCClusterSpecificParameters(
					numOfCluster, numOfBasisPolynomial, settings.isAdjustScale());
			// In a single pass, each location's pi vector is stored under its key and the same
			// statistics are added to the beta accumulator. getBetaAll is called only after every
			// location has been added.
			for (Entry<Integer, STCLocationStatistics> ele : locationInfos
					.entrySet()) {
				double[] piJ = piCompute.compute(ele.getValue());
				pis.put(ele.getKey(), piJ);
				betaCompute.update(ele.getValue());
			}
			betas = betaCompute.getBetaAll();
			if(settings.isDebugDetail()){
				// Print out all the betas for debugging.
				StringBuffer buf = new StringBuffer();
				for(int i=0;i<betas.size();i++){
					for(int j=0;j<betas.get(i).length;j++){
						buf.append(betas.get(i)[j]);
						if(j!=betas.get(i).length-1){
							buf.append(",");
						}
					}
					if(i!=betas.size()-1){
						buf.append("\n");
					}
				}
				if(log.isEnabledFor(Level.INFO)){
				log.info("betas:");
				}
				if(log.isEnabledFor(Level.INFO)){
				log.info(buf.toString());
				}
			}

			// The variance constants need this step's finished betas and nK, so this second pass
			// cannot be merged into the first one.
			double[] nK = betaCompute.getnK();
			// Compute variance const.
			STCVarianceConst varConstCompute = new STCVarianceConst(betas, nK,
					numOfCluster, numOfBasisPolynomial,settings.isAdjustScale());
			for (Entry<Integer, STCLocationStatistics> ele : locationInfos
					.entrySet()) {
				varConstCompute.update(ele.getValue());
			}
			List<DenseSymMatrix> varConsts = new ArrayList<DenseSymMatrix>();
			for (int i = 0; i < numOfCluster; i++) {
				varConsts.add(varConstCompute.getVarianceConst(i));
			}
			STCPDFOfMultivariateNormal pdfCompute = new STCPDFOfMultivariateNormal(
					settings.getComputeTol(),settings.isAdjustScale());

			variances = new STCVariance[varConsts.size()];
			for (int i = 0; i < variances.length; i++) {
				variances[i] = new STCVariance(varConsts.get(i));
			}
			// Used to store the pdf parts.
			double[] pdfPart = new double[numOfCluster];
			// pdfPart is shared by all locations, and each location overwrites every entry before
			// reading it.
			for (Entry<Integer, STCLocationStatistics> ele : locationInfos
					.entrySet()) {
				Integer point = ele.getKey();
				STCLocationStatistics locationInfo = ele.getValue();
				double[] zJ = locationInfo.getzJ();
				double[] piArray = pis.get(point);
				
				if(settings.isDebugDetail()){
					StringBuffer piBuf = new StringBuffer();
					piBuf.append("Pi:\nLocation:"+
					locations.getLocation(point).getCoordinate(0)+","+
								  locations.getLocation(point).getCoordinate(1));
					piBuf.append("\n");
					for(int i=0;i<piArray.length;i++){
						piBuf.append(piArray[i]);
						if(i!=piArray.length-1){
							piBuf.append(",");
						}
					}
					piBuf.append("\n");
					if(log.isEnabledFor(Level.INFO)){
					log.info(piBuf.toString());
					}
					// Add the variance and fc into output information.
					StringBuffer bufVar = new StringBuffer();
					bufVar.append("Location:"+
					locations.getLocation(point).getCoordinate(0)+","+
								  locations.getLocation(point).getCoordinate(1));
					bufVar.append("\n");
					for(int i=0;i<numOfCluster;i++){
						bufVar.append("Variance[");
						bufVar.append(i);
						bufVar.append("]:\n");
						DenseSymMatrix variace  = variances[i].compute(locationInfo.getFcmJ());
						for(int j=0;j<variace.getNRows();j++){
							for(int t=0;t<variace.getRow(j).length;t++){
								if(t>0){
									bufVar.append(",");
								}
								bufVar.append(variace.getRow(j)[t]);
							}
							bufVar.append("\n");
						}
					}
					if(log.isEnabledFor(Level.INFO)){
					log.info(bufVar.toString());
					}
					StringBuffer bufFCMJ = new StringBuffer();
					bufFCMJ.append("Fcmj:\n");
					bufFCMJ.append("Location:"+
							locations.getLocation(point).getCoordinate(0)+","+
										  locations.getLocation(point).getCoordinate(1));
					bufFCMJ.append("\n");
					for(int j=0;j<locationInfo.getFcmJ().getNRows();j++){
						for(int t=0;t<locationInfo.getFcmJ().getRow(j).length;t++){
							if(t>0){
								bufFCMJ.append(",");
							}
							bufFCMJ.append(locationInfo.getFcmJ().getRow(j)[t]);
						}
						bufFCMJ.append("\n");
					}
					if(log.isEnabledFor(Level.INFO)){
					log.info(bufFCMJ.toString());
					}
				}

				// Gives the log density of the location's bJ for cluster i, with mean from
				// betas[i] and covariance from cluster i's constant combined with this location's
				// FcmJ.
				for(int i=0;i<numOfCluster;i++){
					pdfPart[i] = pdfCompute.computeLog(locationInfo.getbJ(),
								betas.get(i),variances[i].compute(locationInfo
										.getFcmJ()));
				}
				
				// Update zJ from the pis and the log pdf parts.
				double totalZJk = 0;
				// This computes zJ[k] = 1 / sum_p (pi_p/pi_k)·exp(logpdf_p − logpdf_k), which
				// equals pi_k·f_k / sum_p pi_p·f_p but uses only log differences. For example, pis
				// 0.5,0.5 and log pdfs −1,−2 give zJ[0] = 1/(1+e^−1) ≈ 0.731 and zJ[1] = 1/(1+e) ≈
				// 0.269. The loop assumes zJ has numOfCluster entries. The results are written
				// into the array returned by getzJ and are not stored back in any other way.
				for (int k = 0; k < zJ.length; k++) {
					double piJk = piArray[k];
					double logPDFJk = pdfPart[k];
					double zJk = 0;
					for (int p = 0; p < numOfCluster; p++) {
						double piJp = piArray[p];
						double logPDFJp = pdfPart[p];
						double partResult = (piJp / piJk)
								* Math.exp(logPDFJp - logPDFJk);
						zJk += partResult;
					}
					zJ[k] = 1 / zJk;
					// A value that MissingValue reports as missing becomes zero, so it adds
					// nothing to the total.
					if (MissingValue.isMissing(zJ[k])) {
						zJ[k] = 0;
					}
					totalZJk += zJ[k];
				}
				// Normalize the zJ.
				if (Math.abs(1.0 - totalZJk) > 1.0E-18) {
					zJ[zJ.length-1] = 1.0 - totalZJk+zJ[zJ.length-1];
				}
				

				if(settings.isDebugDetail()){
					StringBuffer zJs = new StringBuffer();
					zJs.append("zJ[]: \nLocation:"+
					locations.getLocation(point).getCoordinate(0)+","+
								  locations.getLocation(point).getCoordinate(1));
					zJs.append(";");
					for (int i = 0; i < zJ.length; i++) {
						zJs.append(zJ[i]);
						if (i != zJ.length - 1) {
							zJs.append(",");
						}
					}
					zJs.append("\n bJ[]:\n");
					for(int i=0;i<locationInfo.getbJ().length;i++){
						zJs.append(locationInfo.getbJ()[i]);
						if(i!=locationInfo.getbJ().length-1){
							zJs.append(",");
						}
					}
					if(log.isEnabledFor(Level.INFO)){
					log.info(zJs.toString());
					}
				}
			}// End for traversing.
			// The step counter is a field, so a second call to doIteration runs no more steps once
			// maxIterations has been reached.
			currentStep++;
		}// End while.

	}

	/**
	 * Compute loglike value after the final estimation.
	 */
	public void postEstimation() {
		
		// This adds up, over all locations, log(sum_i pi_i·exp(logpdf_i + const)). It needs the
		// betas, variances and pis that doIteration leaves behind.
		int numOfCluster = settings.getClusterNumber();
		int numOfBasisPolynomial = settings.getBasisPolynomials();
		// The density dimension is the basis count plus one, or just the basis count when the
		// scale is adjusted. For example, 4 basis polynomials give 5, or 4.
		int lengthOfBj = numOfBasisPolynomial + 1;
		if (settings.isAdjustScale()) {
			lengthOfBj = numOfBasisPolynomial;
		}
		// Sum the log of the pi-weighted pdfs over all locations.
		STCPDFOfMultivariateNormal pdfCompute = new STCPDFOfMultivariateNormal(
				settings.getComputeTol(),settings.isAdjustScale());
		double[] pdfPart = new double[numOfCluster];
		// In doIteration the zJ ratios use only differences of log densities, so a constant shared
		// by all clusters cancels there. Here it has to be added to get the full log density.
		double pdfConst = STCPDFOfMultivariateNormal.computeConstLog(lengthOfBj);
		
		loglikeValue = 0.0;
		for(Entry<Integer, STCLocationStatistics> ele:locationInfos.entrySet()){
			Integer key = ele.getKey();
			STCLocationStatistics locationInfo = ele.getValue();
			double sumPdfClusters = 0.0;
			for (int i=0;i<numOfCluster;i++) {
				pdfPart[i] = pdfCompute.computeLog(locationInfo.getbJ(),
						betas.get(i),variances[i].compute(locationInfo
								.getFcmJ()));

				pdfPart[i] = pdfPart[i] + pdfConst;
				// This uses each location's pis from the last step, which were computed before
				// that step rewrote its zJ.
				sumPdfClusters += pis.get(key)[i]* Math.exp(pdfPart[i]);
			}
			double logPart = Math.log(sumPdfClusters);
			// A location whose log comes out missing is skipped, so it does not add to the
			// log-likelihood.
			if (!MissingValue.isMissing(logPart)) {
				loglikeValue += logPart;
			}
		}
	
		
		
	}

	public double getTheta() {
		return theta;
	}


	public int getMaxIterations() {
		return maxIterations;
	}

	public Map<Integer, STCLocationStatistics> getLocationInfos() {
		return locationInfos;
	}

	public List<double[]> getBetas() {
		return betas;
	}

	public double getLoglikeValue() {
		return loglikeValue;
	}

	public STLocations getLocations() {
		return locations;
	}

	public void setLocations(STLocations locations) {
		this.locations = locations;
	}
	
}
