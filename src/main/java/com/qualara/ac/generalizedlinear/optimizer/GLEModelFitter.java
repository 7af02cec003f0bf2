package com.qualara.ac.generalizedlinear.optimizer;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acmath.optimizer.common.ConverCrit;
import com.qualara.ac.acmath.optimizer.common.PassiveOptimizer;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fits a generalized linear model by maximum likelihood with the engine's Newton-Raphson (or
 * Fisher scoring) optimizer: the optimizer asks for statistics at its estimates, a pass over the
 * records accumulates them, and so on until it stops. Also gives the number of estimated
 * parameters and their starting values, which the distributed estimation uses as well.
 * <p>
 * The estimates the optimizer moves hold the logarithm of an estimated scale (or negative
 * binomial ancillary) parameter; the statistics are accumulated at the parameter itself.
 */
public class GLEModelFitter {

	/**
	 * Gives the records of one pass; called once for every pass.
	 */
	public interface DataSource {
		Traversable<double[]> records();
	}

	/**
	 * The estimates a fit ends with and the statistics at them.
	 */
	public static class FitResult {
		public double[] estParams;
		public double logLik;
		public double[] gradient;
		public DenseSymMatrix hessian;
		public DenseSymMatrix hessianGI;
		public ConverCrit stopReason;
		public int nIterations;
		public int accumStatsIndicator;
	}

	/**
	 * @return the number of parameters estimated: the regression parameters (one block per
	 *         non-reference category of a nominal target; the thresholds before them for an ordinal
	 *         one) and an estimated scale or ancillary parameter
	 */
	public static int numOfEstParams(GLESettings settings, DesignMatrix designMatrix) {
		int p = designMatrix.getNFixedParameters();
		int nCats = designMatrix.getDepVarsCategories()[0];
		DistributionType dist = settings.getDistributionType();
		if (dist == DistributionType.NOMINAL) {
			return p * (nCats - 1);
		} else if (dist == DistributionType.ORDINAL) {
			return p + nCats - 1;
		}
		return p + (hasAncillary(settings) ? 1 : 0);
	}

	/**
	 * @return whether a scale or ancillary parameter is estimated with the regression parameters
	 */
	public static boolean hasAncillary(GLESettings settings) {
		return settings.isEstPhi() || settings.isEstNegbinK();
	}

	/**
	 * Starting values: the intercept at the link of the mean response (the thresholds at the
	 * links of the cumulative category proportions; the nominal intercepts at the log odds of each
	 * category against the reference), the other parameters 0, the scale at a moment estimate.
	 *
	 * @param freq the frequency of the used records
	 * @param targetSum the frequency weighted sum of the responses
	 * @param targetSumSq the frequency weighted sum of their squares
	 * @param distCounts the counts of a categorical target's categories, or null
	 */
	public static double[] initialValues(GLESettings settings, DesignMatrix designMatrix, double freq, double targetSum,
			double targetSumSq, double[] distCounts) {
		double[] init = new double[numOfEstParams(settings, designMatrix)];
		int p = designMatrix.getNFixedParameters();
		DistributionType dist = settings.getDistributionType();
		double n = Math.max(freq, 1.0);
		double mean = targetSum / n;
		double var = Math.max(targetSumSq / n - mean * mean, 1.0e-8);
		if (dist == DistributionType.NOMINAL) {
			int nCats = designMatrix.getDepVarsCategories()[0];
			if (settings.isIntercept() && distCounts != null) {
				double ref = distCounts[nCats - 1] + 0.5;
				for (int c = 0; c < nCats - 1; c++) {
					init[c * p] = Math.log((distCounts[c] + 0.5) / ref);
				}
			}
			return init;
		}
		if (dist == DistributionType.ORDINAL) {
			int nCats = designMatrix.getDepVarsCategories()[0];
			LinkFunction link = LinkFunctionFactory.createLinkFunction(settings.getLinkFunctionType(), settings.getLinkParam());
			double cum = 0.0;
			double total = 0.0;
			for (int c = 0; c < nCats && distCounts != null; c++) {
				total += distCounts[c] + 0.5;
			}
			for (int c = 0; c < nCats - 1; c++) {
				cum += distCounts == null ? 1.0 / nCats : (distCounts[c] + 0.5) / total;
				init[c] = link.compute(Math.min(Math.max(cum, 1.0e-6), 1.0 - 1.0e-6));
			}
			return init;
		}
		double mu = mean;
		if (dist == DistributionType.BINOMIAL) {
			mu = (targetSum + 0.5) / (n + 1.0);
		} else if (dist != DistributionType.NORMAL) {
			mu = Math.max(mean, 1.0e-3);
		}
		if (settings.isIntercept()) {
			LinkFunction link = LinkFunctionFactory.createLinkFunction(settings.getLinkFunctionType(), settings.getLinkParam());
			double eta = link.compute(mu);
			init[0] = Double.isNaN(eta) || Double.isInfinite(eta) ? 0.0 : eta;
		}
		if (hasAncillary(settings)) {
			double anc;
			switch (dist) {
			case NEG_BINOMIAL:
				anc = Math.max((var - mu) / (mu * mu), 0.1);
				break;
			case GAMMA:
				anc = var / (mu * mu);
				break;
			case INVERSE_GAUSS:
				anc = var / (mu * mu * mu);
				break;
			case TWEEDIE:
				anc = var / Math.pow(mu, settings.getDistParam());
				break;
			default:
				anc = var;
			}
			init[p] = Math.log(Math.max(anc, 1.0e-6));
		}
		return init;
	}

	/**
	 * @return the estimates as the statistics take them: an estimated scale or ancillary
	 *         parameter at the end turned from its logarithm into itself
	 */
	public static double[] toAccumParams(GLESettings settings, DesignMatrix designMatrix, double[] estParams) {
		double[] params = estParams.clone();
		if (hasAncillary(settings) && settings.getDistributionType() != DistributionType.NOMINAL
				&& settings.getDistributionType() != DistributionType.ORDINAL) {
			params[params.length - 1] = Math.exp(params[params.length - 1]);
		}
		return params;
	}

	/**
	 * @return a new optimizer for the model
	 */
	public static GLEOptimizer newOptimizer(GLESettings settings, DesignMatrix designMatrix) {
		int nEst = numOfEstParams(settings, designMatrix);
		boolean nullModel = designMatrix.getModelEffects().isEmpty();
		return new GLEOptimizer(nEst, settings.getOptSettings(), settings.isSingleDependentForBinomial(), nullModel,
				settings.getDistributionType(), settings.getNonNegRegression(), settings.isIntercept());
	}

	/**
	 * @return the parameter vectors the optimizer's next statistics are asked at: the current
	 *         estimates, or every step-halving point
	 */
	public static List<double[]> requestedParams(GLESettings settings, DesignMatrix designMatrix, GLEOptimizer optimizer) {
		List<double[]> params = new ArrayList<double[]>();
		if (optimizer.getAccumStatsIndicator() == 3) {
			double[] start = optimizer.getEstParamsForStepHalving();
			double[] change = optimizer.getEstParamsChgForStepHalving();
			double coef = optimizer.getInitCoefForStepHalving();
			int nPoints = settings.getOptSettings().getMaxStephalvings() + 1;
			for (int i = 0; i < nPoints; i++) {
				double[] point = start.clone();
				for (int j = 0; j < point.length; j++) {
					point[j] += coef * change[j];
				}
				params.add(toAccumParams(settings, designMatrix, point));
				coef *= 0.5;
			}
		} else {
			params.add(toAccumParams(settings, designMatrix, optimizer.getEstParams()));
		}
		return params;
	}

	/**
	 * Fits the model over the records from init.
	 *
	 * @param jRange the range of the Tweedie series
	 */
	public static FitResult fit(GLESettings settings, DesignMatrix designMatrix, double[] init, DataSource data,
			Tuple2<Integer, Integer> jRange) {
		GLEOptimizer optimizer = newOptimizer(settings, designMatrix);
		optimizer.initialize(init);
		boolean havePhi = hasAncillary(settings);
		FitResult result = new FitResult();
		GLEOptAccumStats last = null;
		boolean stopped = false;
		while (!stopped) {
			int indicator = optimizer.getAccumStatsIndicator();
			GLEOptAccumStats stats = OptAccumStatsFactory.createOptAccumStats(requestedParams(settings, designMatrix, optimizer),
					null, null, settings, designMatrix, indicator, Collections.singletonList(jRange), false);
			stats.updateForIterator(data.records());
			if (indicator == 1 || indicator == 2) {
				last = stats;
				result.accumStatsIndicator = indicator;
			}
			stopped = optimizer.processAccumStats(stats, havePhi);
			if (optimizer.getState() == PassiveOptimizer.OptimState.Invalid) {
				break;
			}
		}
		result.estParams = optimizer.getEstParams().clone();
		result.logLik = optimizer.getObjFunFinal();
		result.hessianGI = optimizer.getHessianGI();
		result.stopReason = optimizer.getStopReason();
		result.nIterations = optimizer.getNIterations();
		if (last != null) {
			result.gradient = last.getGradient();
			result.hessian = last.getHessian();
		}
		return result;
	}

	/**
	 * Fits the model with only the free parameters moving (the others stay at their values in
	 * init, usually 0): Fisher scoring steps on the free parameters with step halving, until the
	 * largest change of a parameter is below the settings' criterion. The result holds the
	 * gradient and the expected information matrix of all the parameters at the estimates.
	 */
	public static FitResult fitSubset(GLESettings settings, DesignMatrix designMatrix, double[] init, boolean[] free,
			DataSource data, Tuple2<Integer, Integer> jRange) {
		int n = init.length;
		int[] idx = new int[n];
		int m = 0;
		for (int i = 0; i < n; i++) {
			if (free[i]) {
				idx[m++] = i;
			}
		}
		double[] theta = init.clone();
		int maxIter = settings.getOptSettings().getMaxIter();
		double crit = settings.getOptSettings().getParamConverCrit();
		// Fisher scoring: the expected information is also the one the tests of effects take
		int indicator = 1;
		FitResult result = new FitResult();
		GLEOptAccumStats stats = accumulate(settings, designMatrix, theta, indicator, data, jRange);
		int iter = 0;
		result.stopReason = ConverCrit.MAX_ITERATIONS;
		while (iter < maxIter && !com.qualara.math.MissingValue.isMissing(stats.getObjFun())) {
			iter++;
			DenseSymMatrix sub = new DenseSymMatrix(m);
			double[] g = new double[m];
			for (int a = 0; a < m; a++) {
				g[a] = stats.getGradient()[idx[a]];
				for (int b = 0; b <= a; b++) {
					sub.setElem(a, b, stats.getHessian().getElem(idx[a], idx[b]));
				}
			}
			sub.lTChol(0.0, 1.0e-10, new double[1], new com.qualara.math.statistics.CCBitSet(m), false);
			double[] step = new double[m];
			sub.lTSubstitute(g, step);
			double coef = 1.0;
			double[] next = null;
			GLEOptAccumStats nextStats = null;
			for (int h = 0; h <= settings.getOptSettings().getMaxStephalvings(); h++, coef *= 0.5) {
				next = theta.clone();
				for (int a = 0; a < m; a++) {
					next[idx[a]] += coef * step[a];
				}
				nextStats = accumulate(settings, designMatrix, next, indicator, data, jRange);
				if (nextStats.getObjFun() >= stats.getObjFun() - 1.0e-12 * Math.abs(stats.getObjFun())) {
					break;
				}
				nextStats = null;
			}
			if (nextStats == null) {
				result.stopReason = ConverCrit.MAX_STEPHALVING;
				break;
			}
			double change = 0.0;
			for (int a = 0; a < m; a++) {
				change = Math.max(change, Math.abs(next[idx[a]] - theta[idx[a]]));
			}
			theta = next;
			stats = nextStats;
			if (change < crit) {
				result.stopReason = ConverCrit.ALL_CONVERGED;
				break;
			}
		}
		result.estParams = theta;
		result.logLik = stats.getObjFun();
		result.gradient = stats.getGradient();
		result.hessian = stats.getHessian();
		result.nIterations = iter;
		result.accumStatsIndicator = indicator;
		return result;
	}

	private static GLEOptAccumStats accumulate(GLESettings settings, DesignMatrix designMatrix, double[] theta, int indicator,
			DataSource data, Tuple2<Integer, Integer> jRange) {
		GLEOptAccumStats stats = OptAccumStatsFactory.createOptAccumStats(
				Collections.singletonList(toAccumParams(settings, designMatrix, theta)), null, null, settings, designMatrix,
				indicator, Collections.singletonList(jRange), false);
		stats.updateForIterator(data.records());
		return stats;
	}

	/**
	 * @return the link function of the settings
	 */
	public static LinkFunction link(GLESettings settings) {
		return LinkFunctionFactory.createLinkFunction(settings.getLinkFunctionType(), settings.getLinkParam());
	}
}
