package com.qualara.ac.generalizedlinear.admm.lambdaselection;

import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.generalizedlinear.model.YAdapter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds, over the records, the largest penalty worth searching: the L1 penalty from which on the
 * penalized estimates are all 0, the largest absolute gradient of the log-likelihood at the model
 * without effects (the mean response, or the categories' proportions) over the penalized
 * parameters.
 */
public class LambdaSelectionSupport {

	private final GLESettings settings;
	private final DesignMatrix designMatrix;
	private final double tgtMeanCon;
	private final double[] tgtMeanCat;
	private final boolean categorical;
	private final double[] gradient;
	private final YAdapter yAdapter;
	private final int[] inds;
	private final double[] vals;
	private final int nCats;

	public LambdaSelectionSupport(GLESettings settings, DesignMatrix designMatrix, double tgtMeanCon, double[] tgtMeanCat) {
		this.settings = settings;
		this.designMatrix = designMatrix;
		this.tgtMeanCon = tgtMeanCon;
		this.tgtMeanCat = tgtMeanCat;
		DistributionType dist = settings.getDistributionType();
		this.categorical = dist == DistributionType.NOMINAL || dist == DistributionType.ORDINAL;
		this.nCats = designMatrix.getDepVarsCategories()[0];
		int p = designMatrix.getNFixedParameters();
		this.gradient = new double[categorical ? p * Math.max(1, nCats) : p];
		this.yAdapter = new YAdapter(settings, designMatrix, null);
		this.inds = new int[designMatrix.getNFixedEffects()];
		this.vals = new double[designMatrix.getNFixedEffects()];
	}

	/**
	 * Adds a record's contribution to the gradient.
	 */
	public void update(double[] record) {
		if (!designMatrix.expandRowX(record, inds, vals, settings.isTransformEffects())) {
			return;
		}
		int n = designMatrix.getNFixedEffects();
		double w = yAdapter.getFrequencyWeight(record) * yAdapter.getRegressionWeight(record);
		double y = yAdapter.getResponse(record);
		int p = designMatrix.getNFixedParameters();
		for (int i = 0; i < n; i++) {
			if (inds[i] < 0) {
				continue;
			}
			if (categorical) {
				for (int c = 0; c < nCats; c++) {
					double ind = Math.round(y) == c ? 1.0 : 0.0;
					gradient[c * p + inds[i]] += w * vals[i] * (ind - tgtMeanCat[c]);
				}
			} else {
				gradient[inds[i]] += w * vals[i] * (y - tgtMeanCon);
			}
		}
	}

	/**
	 * @return the largest absolute gradient over the parameters but the intercept
	 */
	public double getMaxLambdaForL1() {
		int p = designMatrix.getNFixedParameters();
		double max = 0.0;
		for (int k = 0; k < gradient.length; k++) {
			if (settings.isIntercept() && k % p == 0) {
				continue;
			}
			max = Math.max(max, Math.abs(gradient[k]));
		}
		return max;
	}

	/**
	 * @return the (lambda1, lambda2) pairs of the elastic net: for each mixing weight a the
	 *         penalties a * lambda and (1 - a) * lambda over the lambdas from the largest one (the
	 *         L1 maximum over a) down to minLambda
	 */
	public List<Tuple2<Double, Double>> getSearchPointsForL1PlusL2(int numOfSearchPoints, double minLambda, double[] alpha) {
		List<Tuple2<Double, Double>> pairs = new ArrayList<Tuple2<Double, Double>>();
		double maxL1 = getMaxLambdaForL1();
		for (double a : alpha) {
			double maxLambda = Math.max(maxL1 / a, minLambda * 2.0);
			for (double lambda : new LambdaSearchPoints(numOfSearchPoints, minLambda, maxLambda).getLambdaSearchPoints()) {
				pairs.add(new Tuple2<Double, Double>(a * lambda, (1.0 - a) * lambda));
			}
		}
		return pairs;
	}
}
