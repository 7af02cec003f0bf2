package com.qualara.ac.generalizedlinear.model;

import com.qualara.ac.acmath.optimizer.common.ConverCrit;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.output.ModelSelectionHistory;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.datamodel.DataModel;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;

/**
 * What a fitted generalized linear model leaves for its PMML and StatXML: the settings, variables
 * and design matrix, the estimates with their covariance matrix, the scale (or the negative
 * binomial ancillary parameter), the log-likelihood, deviance and Pearson chi-square and the
 * information criteria, the counts of the records, and the history of model selection.
 */
public class OutputStats {

	private final VarList varList;
	private final GLESettings settings;
	private final DataModel dataModel;
	private final DesignMatrix designMatrix;
	private double[] estimates = null;
	private DenseSymMatrix covariance = null;
	private CCBitSet nonRedundant = null;
	private double scale = 1.0;
	private boolean scaleEstimated = false;
	private double logLik = MissingValue.getMissing();
	private double deviance = MissingValue.getMissing();
	private double pearson = MissingValue.getMissing();
	private double ase = MissingValue.getMissing();
	private double accuracy = MissingValue.getMissing();
	private double validFreq = 0.0;
	private double totalFreq = 0.0;
	private long validRecords = 0;
	private long totalRecords = 0;
	private int nIterations = 0;
	private ConverCrit stopReason = ConverCrit.ALL_CONVERGED;
	private ModelSelectionHistory history = null;

	public OutputStats(VarList varList, GLESettings settings, DataModel dataModel, DesignMatrix designMatrix) {
		this.varList = varList;
		this.settings = settings;
		this.dataModel = dataModel;
		this.designMatrix = designMatrix;
	}

	public VarList getVarList() {
		return varList;
	}

	public GLESettings getSettings() {
		return settings;
	}

	public DataModel getDataModel() {
		return dataModel;
	}

	public DesignMatrix getDesignMatrix() {
		return designMatrix;
	}

	/**
	 * Sets the estimates (for an ordinal target the thresholds first, for a nominal one a block of
	 * regression parameters per non-reference category), their covariance matrix and which of
	 * them are not redundant.
	 */
	public void setEstimates(double[] estimates, DenseSymMatrix covariance, CCBitSet nonRedundant) {
		this.estimates = estimates;
		this.covariance = covariance;
		this.nonRedundant = nonRedundant;
	}

	public double[] getEstimates() {
		return estimates;
	}

	public DenseSymMatrix getCovariance() {
		return covariance;
	}

	public boolean isRedundant(int i) {
		return nonRedundant != null && !nonRedundant.get(i);
	}

	/**
	 * @return the standard error of estimate i (0 for a redundant one)
	 */
	public double getStdError(int i) {
		double v = covariance == null ? MissingValue.getMissing() : covariance.getElem(i, i);
		return v > 0 ? Math.sqrt(v) : 0.0;
	}

	/**
	 * @return the Wald chi-square of estimate i (missing for a redundant one)
	 */
	public double getWaldChiSquare(int i) {
		double se = getStdError(i);
		return se > 0 ? (estimates[i] / se) * (estimates[i] / se) : MissingValue.getMissing();
	}

	/**
	 * @return the significance of the Wald chi-square of estimate i on one degree of freedom
	 */
	public double getWaldSignificance(int i) {
		double chi = getWaldChiSquare(i);
		return MissingValue.isMissing(chi) ? chi : 1.0 - new ChiSquaredDistribution(1.0).cumulativeProbability(chi);
	}

	/**
	 * @return the number of estimates that are not redundant
	 */
	public int getNumNonRedundant() {
		int n = 0;
		for (int i = 0; estimates != null && i < estimates.length; i++) {
			if (!isRedundant(i)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * @return the number of parameters of the information criteria: the estimates that are not
	 *         redundant plus an estimated scale or ancillary parameter
	 */
	public int getNumParamsForIC() {
		return getNumNonRedundant() + (scaleEstimated ? 1 : 0);
	}

	/**
	 * @return the degrees of freedom of the deviance: the frequency of the records less the
	 *         regression parameters that are not redundant
	 */
	public double getDF() {
		return validFreq - getNumNonRedundant();
	}

	public void setScale(double scale, boolean estimated) {
		this.scale = scale;
		this.scaleEstimated = estimated;
	}

	/**
	 * @return the scale phi, or for the negative binomial distribution its ancillary parameter
	 */
	public double getScale() {
		return scale;
	}

	public boolean isScaleEstimated() {
		return scaleEstimated;
	}

	/**
	 * @return the scale the deviance and the Pearson chi-square are divided by (1 for the
	 *         negative binomial distribution)
	 */
	public double getDevianceScale() {
		return settings.getDistributionType() == DistributionType.NEG_BINOMIAL ? 1.0 : scale;
	}

	public void setFit(double logLik, double deviance, double pearson, double ase, double accuracy) {
		this.logLik = logLik;
		this.deviance = deviance;
		this.pearson = pearson;
		this.ase = ase;
		this.accuracy = accuracy;
	}

	public double getLogLik() {
		return logLik;
	}

	public double getDeviance() {
		return deviance;
	}

	public double getPearsonChiSquare() {
		return pearson;
	}

	public double getASE() {
		return ase;
	}

	public double getClassificationAccuracy() {
		return accuracy;
	}

	public double getAIC() {
		return -2.0 * logLik + 2.0 * getNumParamsForIC();
	}

	public double getAICC() {
		double k = getNumParamsForIC();
		return getAIC() + 2.0 * k * (k + 1.0) / (validFreq - k - 1.0);
	}

	public double getBIC() {
		return -2.0 * logLik + getNumParamsForIC() * Math.log(validFreq);
	}

	public double getCAIC() {
		return -2.0 * logLik + getNumParamsForIC() * (Math.log(validFreq) + 1.0);
	}

	public void setCounts(long totalRecords, long validRecords, double totalFreq, double validFreq) {
		this.totalRecords = totalRecords;
		this.validRecords = validRecords;
		this.totalFreq = totalFreq;
		this.validFreq = validFreq;
	}

	public long getTotalRecords() {
		return totalRecords;
	}

	public long getValidRecords() {
		return validRecords;
	}

	public double getTotalFreq() {
		return totalFreq;
	}

	public double getValidFreq() {
		return validFreq;
	}

	public void setConvergence(int nIterations, ConverCrit stopReason) {
		this.nIterations = nIterations;
		this.stopReason = stopReason;
	}

	public int getNIterations() {
		return nIterations;
	}

	public ConverCrit getStopReason() {
		return stopReason;
	}

	public ModelSelectionHistory getHistory() {
		return history;
	}

	public void setHistory(ModelSelectionHistory history) {
		this.history = history;
	}
}
