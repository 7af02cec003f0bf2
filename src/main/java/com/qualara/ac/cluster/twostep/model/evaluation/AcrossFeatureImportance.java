package com.qualara.ac.cluster.twostep.model.evaluation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.criterion.AICIndex;
import com.qualara.ac.cluster.twostep.model.criterion.BICIndex;
import com.qualara.ac.cluster.twostep.model.criterion.ModelCriterionIndex;
import com.qualara.ac.cluster.twostep.settings.Criterion;
import com.qualara.ac.cluster.twostep.settings.FeatureImpoMethod;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.MonotoneCubicInterpolation;

import java.util.Arrays;
import java.util.List;

/**
 * Importance of each field to a clustering. By the criterion (FeatureImpoMethod.CRITERION): how
 * much the clustering lowers the information criterion of the field against one cluster of all
 * cases, relative to the field that gains most. By the effect size (EFFECTSIZE): when the
 * clusters differ significantly in the field (ANOVA F test for a continuous field, chi-square
 * test for a categorical one), eta squared or Cramer's V mapped onto [0, 1] through a monotone
 * cubic curve; 0 otherwise.
 */
public class AcrossFeatureImportance {
	private final VarList varList;
	private final TwoStepSettings settings;
	private final List<CFEntry> clusterList;
	/** All clusters merged into one. */
	private final CFEntry oneAllCluster;
	private final int numCont;
	private final ModelCriterionIndex criterion;
	/** Per field position (continuous first): the criterion of one cluster less that of the clustering. */
	private final double[] diff;
	private double diffMax = -Double.MAX_VALUE;

	public AcrossFeatureImportance(VarList varList, TwoStepSettings settings, List<CFEntry> clusterList) {
		this.varList = varList;
		this.settings = settings;
		this.clusterList = clusterList;
		this.numCont = settings.getNumConts();
		oneAllCluster = new CFEntry(settings.getContVarIndex(), settings.getCatVarIndex(), settings.getCatVarCntIndex());
		for (CFEntry one : clusterList) {
			oneAllCluster.merge(one.clone());
		}
		criterion = settings.getCriterion() == Criterion.AIC ? new AICIndex(varList, settings)
				: new BICIndex(varList, settings);
		diff = new double[numCont + settings.getNumCats()];
		for (int i = 0; i < diff.length; i++) {
			int k = getFeature(i);
			diff[i] = criterion.getOneCluCI0FeaK(oneAllCluster, k, i, oneAllCluster.getN())
					- criterion.getCriterionIndexFeatureK(clusterList, k);
			diffMax = Math.max(diffMax, diff[i]);
		}
	}

	/**
	 * The largest criterion gain of any field.
	 */
	public double getDiffMax() {
		return diffMax;
	}

	/**
	 * The importance of every field, continuous fields first, each in [0, 1].
	 */
	public double[] getAllFeatureImportance() {
		double[] imp = new double[diff.length];
		for (int i = 0; i < imp.length; i++) {
			imp[i] = getFeatureImportance(getFeature(i), true);
		}
		return imp;
	}

	/**
	 * The importance of the field at position feature of the VarList; with isTrunk false a
	 * criterion importance is not clipped to [0, 1], so a field the clustering does not help has
	 * an importance of 0 or less.
	 */
	public double getFeatureImportance(int feature, boolean isTrunk) {
		int ind = getPosition(feature);
		double imp;
		if (settings.getFeatureImpoMethod() == FeatureImpoMethod.EFFECTSIZE) {
			imp = ind < numCont ? continuousEffect(ind) : categoricalEffect(ind, feature);
		} else {
			imp = diffMax > 0 ? diff[ind] / diffMax : diff[ind];
		}
		if (isTrunk) {
			imp = Math.max(0.0, Math.min(1.0, imp));
		}
		return imp;
	}

	private int getFeature(int position) {
		return position < numCont ? settings.getContVarIndex()[position]
				: settings.getCatVarIndex()[position - numCont];
	}

	private int getPosition(int feature) {
		for (int i = 0; i < diff.length; i++) {
			if (getFeature(i) == feature) {
				return i;
			}
		}
		throw new IllegalArgumentException("Not a clustering field: " + feature);
	}

	/**
	 * Eta squared of a significant one-way ANOVA of the field by cluster.
	 */
	private double continuousEffect(int ind) {
		long nk = oneAllCluster.getNonMissing()[ind];
		int numCluster = 0;
		double mean = nk > 0 ? oneAllCluster.getSums()[ind] / nk : 0.0;
		double ssr = 0.0;
		double sse = 0.0;
		for (CFEntry clu : clusterList) {
			long n = clu.getNonMissing()[ind];
			if (n > 0) {
				numCluster++;
				double mu = clu.getSums()[ind] / n;
				sse += clu.getSumSquareds()[ind] - n * mu * mu;
				ssr += n * (mu - mean) * (mu - mean);
			}
		}
		double df1 = numCluster - 1;
		double df2 = nk - numCluster;
		if (df1 <= 0 || ssr + sse <= 0) {
			return 0.0;
		}
		double pValue = df2 <= 0 || sse <= 0 ? 0.0
				: 1 - DistributionFunctions.cdfF((ssr / df1) / (sse / df2), df1, df2);
		return pValue < settings.getSigLevel() ? map(ssr / (ssr + sse), 0.04, 0.36) : 0.0;
	}

	/**
	 * Cramer's V of a significant chi-square test of the field against the cluster.
	 */
	private double categoricalEffect(int ind, int feature) {
		int cat = ind - numCont;
		int start = cat > 0 ? settings.getCatVarCntIndex()[cat - 1] : 0;
		int numCats = settings.getCatVarCntIndex()[cat] - start;
		long nk = oneAllCluster.getNonMissing()[ind];
		if (nk == 0) {
			return 0.0;
		}
		double chiSquare = 0.0;
		for (int l = 0; l < numCats; l++) {
			double nkl = oneAllCluster.getNB()[start + l];
			for (CFEntry clu : clusterList) {
				double expected = clu.getNonMissing()[ind] * nkl / nk;
				if (expected > 0) {
					double d = clu.getNB()[start + l] - expected;
					chiSquare += d * d / expected;
				}
			}
		}
		int q = Math.min(clusterList.size(), numCats) - 1;
		if (q <= 0) {
			return 0.0;
		}
		double pValue = 1 - DistributionFunctions.cdfChi(chiSquare, (clusterList.size() - 1) * (numCats - 1));
		return pValue < settings.getSigLevel() ? map(Math.sqrt(chiSquare / (q * nk)), 0.2, 0.6) : 0.0;
	}

	/**
	 * Maps an effect size in [0, 1] onto an importance: small and large map to 0.33 and 0.67.
	 */
	private static double map(double effect, double small, double large) {
		MonotoneCubicInterpolation mono = new MonotoneCubicInterpolation();
		mono.setDistinctThresholdValues(Arrays.asList(0.0, small, large, 1.0), Arrays.asList(0.0, 0.33, 0.67, 1.0));
		return mono.calcMonotoneCubicInterpolation(Math.min(1.0, effect));
	}
}
