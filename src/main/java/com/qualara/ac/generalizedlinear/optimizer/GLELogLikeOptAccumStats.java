package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acregres.DependentType;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.ac.generalizedlinear.basefunctions.loglikefunctions.LogLikeFunc;
import com.qualara.ac.generalizedlinear.model.YAdapter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.ac.generalizedlinear.settings.ScaleParaEstType;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Accumulates, over the records, the log-likelihood of a generalized linear model with one
 * response (every distribution but the multinomial ones) at the parameter estimates, and as the
 * indicator asks its gradient and its expected (1) or observed (2) information matrix, or the
 * log-likelihood at every step-halving point (3). The parameters are the regression parameters,
 * then, when the scale (or the negative binomial ancillary parameter) is estimated, that
 * parameter itself; the derivatives are with respect to its logarithm, the parameter the
 * optimizers move. A mean outside the distribution's range makes the log-likelihood missing.
 */
public class GLELogLikeOptAccumStats extends GLEOptAccumStats {

	private static final long serialVersionUID = -4011337520842346011L;

	private final GLESettings settings;
	private final DesignMatrix designMatrix;
	private final List<double[]> paramEsts;
	private final LogLikeFunc logLike;
	private final LinkFunction link;
	private final YAdapter yAdapter;
	private final int nFixed;
	private final boolean hasAncillary;
	private final double fixedAncillary;
	private final boolean checkProbs;
	private final int[] inds;
	private final double[] vals;
	private final boolean[] invalid;

	/**
	 * @param paramEsts the parameter estimates: one vector, or one per step-halving point
	 * @param settings the settings
	 * @param designMatrix the design matrix
	 * @param accumStatsIndicator what to accumulate
	 * @param logLike the log-likelihood of the distribution
	 */
	public GLELogLikeOptAccumStats(List<double[]> paramEsts, GLESettings settings, DesignMatrix designMatrix,
			int accumStatsIndicator, LogLikeFunc logLike) {
		super(paramEsts.get(0).length, accumStatsIndicator);
		this.settings = settings;
		this.designMatrix = designMatrix;
		this.paramEsts = paramEsts;
		this.logLike = logLike;
		this.estParams = paramEsts.get(0);
		this.link = LinkFunctionFactory.createLinkFunction(settings.getLinkFunctionType(), settings.getLinkParam());
		this.yAdapter = new YAdapter(settings, designMatrix, estParams);
		this.nFixed = designMatrix.getNFixedParameters();
		this.hasAncillary = nEstParams > nFixed;
		if (settings.getDistributionType() == DistributionType.NEG_BINOMIAL) {
			fixedAncillary = settings.getDistParam();
		} else {
			fixedAncillary = settings.getScaleParaEstType() == ScaleParaEstType.FIXED ? settings.getScaleParaFixedValue() : 1.0;
		}
		this.checkProbs = settings.getDistributionType() == DistributionType.BINOMIAL;
		this.inds = new int[designMatrix.getNFixedEffects()];
		this.vals = new double[designMatrix.getNFixedEffects()];
		this.nStepHalvings = accumStatsIndicator == 3 ? paramEsts.size() : 0;
		this.objFunSHValues = new double[nStepHalvings];
		this.invalid = new boolean[Math.max(1, paramEsts.size())];
		this.obsRespProbMin = 1.0;
		this.obsRespProbMax = 0.0;
		this.compProbMin = 1.0;
	}

	private double ancillary(double[] params) {
		return hasAncillary ? params[nFixed] : fixedAncillary;
	}

	@Override
	public void updateForIterator(Traversable<double[]> iter) {
		nGoodRecords = 0;
		nBadRecords = 0;
		while (iter.hasNext()) {
			double[] record = iter.next();
			if (update(record, yAdapter.getFrequencyWeight(record))) {
				nGoodRecords++;
			} else {
				nBadRecords++;
			}
		}
		finish();
	}

	@Override
	public boolean update(double[] record) {
		return update(record, yAdapter.getFrequencyWeight(record));
	}

	@Override
	public boolean update(double[] record, double weight) {
		if (!(weight > 0) || !designMatrix.expandRowX(record, inds, vals, settings.isTransformEffects())) {
			return false;
		}
		int n = designMatrix.getNFixedEffects();
		double y = yAdapter.getResponse(record);
		double omega = yAdapter.getRegressionWeight(record) * yAdapter.getTrials(record);
		accumWeight += weight;
		if (accumStatsIndicator == 3) {
			for (int k = 0; k < paramEsts.size(); k++) {
				double[] params = paramEsts.get(k);
				double mu = link.getInverseValue(yAdapter.getLinearPredictor(record, inds, vals, n, params));
				if (!logLike.isValidMu(mu)) {
					invalid[k] = true;
				} else {
					objFunSHValues[k] += weight * logLike.logLik(y, mu, omega, ancillary(params));
				}
			}
			return true;
		}
		double anc = ancillary(estParams);
		double mu = link.getInverseValue(yAdapter.getLinearPredictor(record, inds, vals, n, estParams));
		if (!logLike.isValidMu(mu)) {
			invalid[0] = true;
			return true;
		}
		objFun += weight * logLike.logLik(y, mu, omega, anc);
		if (checkProbs && settings.getDependentType() == DependentType.SINGLE) {
			double pObs = y >= 0.5 ? mu : 1.0 - mu;
			obsRespProbMin = Math.min(obsRespProbMin, pObs);
			obsRespProbMax = Math.max(obsRespProbMax, pObs);
			compProbMin = Math.min(compProbMin, Math.min(mu, 1.0 - mu));
		}
		if (accumStatsIndicator == 0) {
			return true;
		}
		double phi = logLike.phi(anc);
		double variance = logLike.variance(mu, anc);
		double link1st = link.get1stDerivativeValue(mu);
		double common = OptimizerUtils.normalGradientCommenBeta(variance, link1st, phi, weight, omega, mu, y);
		for (int i = 0; i < n; i++) {
			if (inds[i] >= 0) {
				gradient[inds[i]] += vals[i] * common;
			}
		}
		double[] anc4 = null;
		if (hasAncillary) {
			anc4 = logLike.ancillaryDerivs(y, mu, omega, anc);
			gradient[nFixed] += weight * anc4[0];
		}
		if (accumStatsIndicator == 1 || accumStatsIndicator == 2) {
			double wi = OptimizerUtils.normalHessianWi(accumStatsIndicator, phi, weight, omega, y, mu, variance,
					logLike.varianceDeriv(mu, anc), link1st, link.get2ndDerivativeValue(mu));
			hessian.updateXXSparse(n, inds, vals, wi);
			if (hasAncillary) {
				hessian.setElem(nFixed, nFixed, hessian.getElem(nFixed, nFixed)
						+ weight * (accumStatsIndicator == 1 ? anc4[2] : anc4[1]));
				if (accumStatsIndicator == 2) {
					double cross = -OptimizerUtils.normalHessianBetaTau(settings.getDistributionType(),
							settings.getLinkFunctionType(), phi, weight, omega, y, mu, variance, link1st, anc);
					for (int i = 0; i < n; i++) {
						if (inds[i] >= 0) {
							hessian.setElem(nFixed, inds[i], hessian.getElem(nFixed, inds[i]) + vals[i] * cross);
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Marks the log-likelihood of parameters that gave a mean outside the range as missing.
	 */
	private void finish() {
		if (accumStatsIndicator == 3) {
			for (int k = 0; k < objFunSHValues.length; k++) {
				if (invalid[k]) {
					objFunSHValues[k] = MissingValue.getMissing();
				}
			}
		} else if (invalid[0]) {
			objFun = MissingValue.getMissing();
		}
	}
}
