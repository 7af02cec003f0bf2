/*
 * Scores how strongly each model feature separates the clusters, on a 0 to 1 scale. Every
 * statistic is rebuilt from the CFEntry counts, sums, sums of squares and category counts.
 * Categorical features use a chi-square test with Cramer's V, and continuous ones a one-way F test
 * with eta squared. A feature whose test is not significant at the settings' level scores 0;
 * otherwise its effect size is mapped through a monotone cubic curve. Features are addressed by
 * their position in the model's continuous-then-categorical layout, which getVarIndexInSetting
 * derives from the variable index.
 */
package com.qualara.ac.cme.stats.internalevaluation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.model.criterion.ModelCriterionIndex;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.MonotoneCubicInterpolation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AcrossFeatureImportance {
	private final static Logger log = Logger
			.getLogger(AcrossFeatureImportance.class);
	VarList varList = null;
	Settings settings = null;
	int modelID;
	int nFeature = 0;
	List<CFEntry> clusterList = null;
	CFEntry oneAllCluster = null;
	double[] IC0 = null;
	double[] ICk = null;
	double diffMax = -Double.MAX_VALUE;
	ModelCriterionIndex criterion = null;

	public AcrossFeatureImportance(VarList varList, Settings settings,
			int modelID, List<CFEntry> clusterList) {
		this.varList = varList;
		this.settings = settings;
		this.clusterList = clusterList;
		this.modelID = modelID;
		// Merges a clone of every cluster into one all-data entry. It also counts the model's
		// categorical plus continuous features into nFeature, which sizes the array from
		// getAllFeatureImportance.
		oneAllCluster = new CFEntry(settings.getModelSetting()
				.get(modelID).getModelContIndex(), settings
				.getModelSetting().get(modelID).getModelCatIndex(), settings
				.getModelSetting().get(modelID).getModelCatCntIndex());
		for (CFEntry one : clusterList)
			oneAllCluster.merge(one.clone());
		if (settings.getModelSetting().get(modelID).getModelCatIndex() != null)
			nFeature += settings.getModelSetting().get(modelID)
					.getModelCatIndex().length;
		if (settings.getModelSetting().get(modelID).getModelContIndex() != null)
			nFeature += settings.getModelSetting().get(modelID)
					.getModelContIndex().length;
	}

	/**
	 * Continuous features fill the first slots and categorical ones follow at offset numConts, the
	 * order getVarIndexInSetting uses. isTrunk is passed as true, so every value is clamped to [0,
	 * 1].
	 */
	public double[] getAllFeatureImportance() {
		double[] imp = new double[nFeature];
		int numConts = 0;
		if (settings.getModelSetting().get(modelID).getModelContIndex() != null) {
			numConts = settings.getModelSetting().get(modelID)
					.getModelContIndex().length;
			for (int i = 0; i < settings.getModelSetting().get(modelID)
					.getModelContIndex().length; i++) {
				imp[i] = getFeatureImportance(
						settings.getModelSetting().get(modelID)
								.getModelContIndex()[i], true);
			}
		}
		if (settings.getModelSetting().get(modelID).getModelCatIndex() != null) {
			for (int i = 0; i < settings.getModelSetting().get(modelID)
					.getModelCatIndex().length; i++) {
				imp[numConts + i] = getFeatureImportance(
						settings.getModelSetting().get(modelID)
								.getModelCatIndex()[i], true);
			}
		}
		return imp;
	}

	public double getFeatureImportance(int feature, boolean isTrunk) {
		double imp = 0.0d;
		boolean isCat = varList.getVar(feature).isCategorical();
		int ind = getVarIndexInSetting(isCat, feature);
		double chiSquare = 0.0;
		int numCluster = clusterList.size();
		if (isCat) {
			int numCats = varList.getVar(feature).getEncoder()
					.getNumOfCategories();
			// Nk is the feature's non-missing count over all clusters, and Nkl the count of
			// category i over all clusters. Under independence, cluster j expects Njk * Nkl / Nk
			// cases of that category.
			long Nk = computeNk(ind);
			long Nkl = 0;
			for (int i = 0; i < numCats; i++) {
				Nkl = computeNkl(ind, i);
				int nbInd = 0;
				// getModelCatCntIndex holds cumulative category counts, so a categorical feature's
				// counts start at the previous entry. Example: counts {3, 7} put category 2 of the
				// second categorical feature at NB slot 3 + 2 = 5; the first feature starts at 0.
				int feaCatInd = ind;
				if (settings.getModelSetting().get(modelID)
						.getModelContIndex() != null)
					feaCatInd = ind
							- settings.getModelSetting().get(modelID)
									.getModelContIndex().length;
				if (feaCatInd > 0)
					nbInd = settings.getModelSetting().get(modelID)
							.getModelCatCntIndex()[feaCatInd - 1];
				nbInd += i;
				for (int j = 0; j < numCluster; j++) {
					long Njk = clusterList.get(j).getNonMissing()[ind];
					double Ejkl = (double) Njk * Nkl / (double) Nk;
					// Cells with zero expected count are skipped and add nothing to the statistic.
					if (Double.compare(Ejkl, 0.0) != 0) {
						double tmp = clusterList.get(j).getNB()[nbInd] - Ejkl;
						if (!MissingValue.isMissing((tmp)))
							if (!MissingValue.isMissing((Ejkl)))
								if (Double.compare(Ejkl, 0.0) != 0)
									chiSquare += (tmp * tmp / Ejkl);
					}
				}
			}
			// Degrees of freedom of a clusters-by-categories table; for example, 3 clusters and 4
			// categories give 2 * 3 = 6.
			double freedom = (numCluster - 1) * (numCats - 1);
			double pValue = 1 - DistributionFunctions.cdfChi(chiSquare,
					freedom);
			if (pValue < settings.getSigLevel()) {
				// q is min(clusters, categories) - 1; when it is 0 there is no effect size and the
				// importance stays 0.
				int q = numCluster < numCats ? numCluster : numCats;
				if (--q > 0) {
					// Cramer's V as effect size
					double Es = Math.sqrt(chiSquare / ((double) q * Nk));
					List<Double> sT = new ArrayList<Double>();
					sT.add(0.0d);
					sT.add(0.2d);
					sT.add(0.6d);
					sT.add(1.0d);
					List<Double> iT = new ArrayList<Double>();
					iT.add(0.0d);
					iT.add(0.33d);
					iT.add(0.67d);
					iT.add(1.0d);
					MonotoneCubicInterpolation mono = new MonotoneCubicInterpolation();
					// The curve passes through (0, 0), (0.2, 0.33), (0.6, 0.67) and (1, 1), so an
					// effect size of 0.2 scores about one third. Es is capped at 1, the curve's
					// upper end.
					mono.setDistinctThresholdValues(sT, iT);
					if (Es > 1.0d)
						Es = 1.0d;
					log.info("ES =");
					log.debug(Es);
					imp = mono.calcMonotoneCubicInterpolation(Es);
				}
			}
		} else {
			long Nk = computeNk(ind);
			double muk = 0.0d;
			// em[i] is the population variance of cluster i, computed as (sumSq - sum^2/n)/n. muk
			// becomes the grand mean once the summed sums are divided by Nk.
			double[] em = new double[numCluster];
			for (int i = 0; i < numCluster; i++) {
				em[i] = (clusterList.get(i).getSumSquareds()[ind] - clusterList
						.get(i).getSums()[ind]
						* clusterList.get(i).getSums()[ind]
						/ clusterList.get(i).getNonMissing()[ind])
						/ clusterList.get(i).getNonMissing()[ind];
				muk += clusterList.get(i).getSums()[ind];
			}
			muk = muk / (double) Nk;
			double SSR = 0.0d;
			double SSE = 0.0d;
			// SSE is the within-cluster and SSR the between-cluster sum of squares of a one-way
			// analysis of variance.
			for (int i = 0; i < numCluster; i++) {
				SSE += (double) clusterList.get(i).getNonMissing()[ind]
						* em[i];
				double tmp = (clusterList.get(i).getSums()[ind] / (double) clusterList
						.get(i).getNonMissing()[ind]) - muk;
				SSR += clusterList.get(i).getNonMissing()[ind] * tmp * tmp;
			}
			double fd1 = (double) (numCluster - 1);
			double fd2 = (double) (Nk - numCluster);
			double pValue = 0.0d;
			// A single cluster holding a single case gives NaN. When cases equal clusters (fd2
			// zero), p is 0, which counts as significant.
			if (Double.compare(fd1, 0.0) == 0 && Double.compare(fd2, 0.0) == 0) {
				pValue = Double.NaN;
			} else if (Double.compare(fd2, 0.0) == 0) {
				pValue = 0.0d;
			} else {
				double f = (SSR / fd1) / (SSE / fd2);
				pValue = 1 - DistributionFunctions.cdfF(f, fd1, fd2);
			}
			if (!MissingValue.isMissing(pValue))
				if (pValue < settings.getSigLevel()) {
					double allSumSq = 0.0d;
					for (int i = 0; i < numCluster; i++)
						allSumSq += clusterList.get(i).getSumSquareds()[ind];
					// below is the total sum of squares: the summed squares minus Nk times the
					// squared grand mean.
					double below = allSumSq - Nk * muk * muk;
					// eta squared: share of total variance explained by clusters
					double Es = 1.0d - SSE / below;
					List<Double> sT = new ArrayList<Double>();
					sT.add(0.0d);
					sT.add(0.04d);
					sT.add(0.36d);
					sT.add(1.0d);
					List<Double> iT = new ArrayList<Double>();
					iT.add(0.0d);
					iT.add(0.33d);
					iT.add(0.67d);
					iT.add(1.0d);
					MonotoneCubicInterpolation mono = new MonotoneCubicInterpolation();
					// Continuous features use a steeper curve, (0, 0), (0.04, 0.33), (0.36, 0.67),
					// (1, 1), so an eta squared of 0.04 already scores about one third.
					mono.setDistinctThresholdValues(sT, iT);
					if (Es > 1.0d)
						Es = 1.0d;
					log.info("ES =");
					log.debug(Es);
					imp = mono.calcMonotoneCubicInterpolation(Es);
				}
		}
		// Without isTrunk the raw curve value is returned unclamped.
		if (isTrunk && imp > 1.0d)
			imp = 1.0;
		if (isTrunk && imp < 0.0d)
			imp = 0.0d;
		return imp;
	}

	/**
	 * Returns the feature's index among continuous features, or numConts plus its index among
	 * categorical ones. The result is -1 when the feature is not in the matching list.
	 */
	private int getVarIndexInSetting(boolean isCat, int feature) {
		int ind = -1;
		int numConts = 0;
		if (settings.getModelSetting().get(modelID).getModelContIndex() != null)
			numConts = settings.getModelSetting().get(modelID)
					.getModelContIndex().length;
		if (!isCat) {
			for (int i = 0; i < settings.getModelSetting().get(modelID)
					.getModelContIndex().length; i++)
				if (settings.getModelSetting().get(modelID).getModelContIndex()[i] == feature) {
					ind = i;
					return ind;
				}
		} else {
			for (int i = 0; i < settings.getModelSetting().get(modelID)
					.getModelCatIndex().length; i++)
				if (settings.getModelSetting().get(modelID).getModelCatIndex()[i] == feature) {
					ind = numConts + i;
					break;
				}
		}
		return ind;
	}

	/**
	 * Sums category cateInd of one categorical feature over all clusters, using the same
	 * cumulative offset as getFeatureImportance.
	 */
	private int computeNkl(int featureInd, int cateInd) {
		int nkl = 0;
		int nbInd = 0;
		int feaCatInd = featureInd;
		if (settings.getModelSetting().get(modelID).getModelContIndex() != null)
			feaCatInd = featureInd
					- settings.getModelSetting().get(modelID)
							.getModelContIndex().length;
		if (feaCatInd >= 0)
			if (feaCatInd > 0)
				nbInd = settings.getModelSetting().get(modelID)
						.getModelCatCntIndex()[feaCatInd - 1];
		nbInd += cateInd;
		for (CFEntry clu : clusterList) {
			nkl += clu.getNB()[nbInd];
		}
		return nkl;
	}

	/**
	 * Non-missing count of one feature summed over all clusters.
	 */
	private int computeNk(int featureInd) {
		int nk = 0;
		for (CFEntry clu : clusterList) {
			nk += clu.getNonMissing()[featureInd];
		}
		return nk;
	}
}
