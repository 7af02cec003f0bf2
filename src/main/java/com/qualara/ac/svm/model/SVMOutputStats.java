package com.qualara.ac.svm.model;

import com.qualara.ac.acjson.admm.ADMMOptimHistory;
import com.qualara.ac.svm.mr.SVMInitialResult;
import com.qualara.ac.svm.postestimation.SVMPostEstimationFirstResult;

/**
 * What the exports of an SVM build read: the counts of the first pass, the estimates and the
 * optimization history of ADMM, and the evaluation of the fitted model.
 */
public class SVMOutputStats {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private SVMInitialResult initial;
	private ADMMOptimHistory admmOutputJson;
	private double[] paramEstimates;
	private SVMPostEstimationFirstResult evaluation;
	private double sigma = Double.NaN;

	public SVMInitialResult getInitial() {
		return initial;
	}

	public void setInitial(SVMInitialResult initial) {
		this.initial = initial;
	}

	public ADMMOptimHistory getAdmmOutputJson() {
		return admmOutputJson;
	}

	public void setAdmmOutputJson(ADMMOptimHistory admmOutputJson) {
		this.admmOutputJson = admmOutputJson;
	}

	public double[] getParamEstimates() {
		return paramEstimates;
	}

	public void setParamEstimates(double[] paramEstimates) {
		this.paramEstimates = paramEstimates;
	}

	public SVMPostEstimationFirstResult getEvaluation() {
		return evaluation;
	}

	public void setEvaluation(SVMPostEstimationFirstResult evaluation) {
		this.evaluation = evaluation;
	}

	/**
	 * @return the residual scale of a continuous target: the mean absolute residual within 5
	 * first-pass scales of 0, NaN before it is computed
	 */
	public double getSigma() {
		return sigma;
	}

	public void setSigma(double sigma) {
		this.sigma = sigma;
	}
}
