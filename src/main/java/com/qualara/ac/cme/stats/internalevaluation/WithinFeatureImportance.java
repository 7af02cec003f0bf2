package com.qualara.ac.cme.stats.internalevaluation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cme.settings.OneModelFieldIndex;
import com.qualara.ac.cme.settings.Settings;
import com.qualara.math.statistics.DistributionFunctions;

import java.util.List;

/**
 * The importance of each predictor of a model within one cluster: how far the cluster's
 * distribution of the field departs from its distribution over all clusters, as 1 - p of a test:
 * a one-sample t test of the cluster mean against the overall mean for a continuous field, a
 * chi-square goodness-of-fit test of the cluster's categories against the overall proportions for
 * a categorical one. Continuous predictors come first, then categorical ones, as in
 * AcrossFeatureImportance.
 */
public class WithinFeatureImportance {

	private final List<CFEntry> clusterList;
	private final CFEntry all;
	private final int nCont;
	private final int nCat;
	private final int[] catCntIndex;

	public WithinFeatureImportance(VarList varList, Settings settings, int modelID, List<CFEntry> clusterList) {
		this.clusterList = clusterList;
		OneModelFieldIndex fields = settings.getModelSetting().get(modelID);
		fields.createArrayIfNull();
		nCont = fields.getModelContIndex().length;
		nCat = fields.getModelCatIndex().length;
		catCntIndex = fields.getModelCatCntIndex();
		all = new CFEntry(fields.getModelContIndex(), fields.getModelCatIndex(), catCntIndex);
		for (CFEntry one : clusterList) {
			all.merge(one.clone());
		}
	}

	/**
	 * @param clusterID the cluster's position in the list of clusters (their IDs in order)
	 * @return one importance in [0, 1] per predictor, or null for an unknown cluster
	 */
	public double[] getOneCluFeatureImportance(int clusterID) {
		if (clusterID < 0 || clusterID >= clusterList.size()) {
			return null;
		}
		CFEntry clu = clusterList.get(clusterID);
		double[] imp = new double[nCont + nCat];
		for (int i = 0; i < nCont; i++) {
			double n = clu.getNonMissing()[i];
			double nAll = all.getNonMissing()[i];
			if (n < 2 || nAll < 1) {
				continue;
			}
			double mean = clu.getSums()[i] / n;
			double var = (clu.getSumSquareds()[i] - n * mean * mean) / (n - 1);
			double meanAll = all.getSums()[i] / nAll;
			if (var <= 0.0) {
				imp[i] = mean == meanAll ? 0.0 : 1.0;
				continue;
			}
			double t = (mean - meanAll) / Math.sqrt(var / n);
			double p = 2.0 * (1.0 - DistributionFunctions.cdfT(Math.abs(t), n - 1));
			imp[i] = clamp(1.0 - p);
		}
		int start = 0;
		for (int k = 0; k < nCat; k++) {
			int end = catCntIndex[k];
			double n = clu.getNonMissing()[nCont + k];
			double nAll = all.getNonMissing()[nCont + k];
			double chi = 0.0;
			int df = -1;
			for (int j = start; j < end; j++) {
				double expected = n * all.getNB()[j] / nAll;
				if (expected > 0.0) {
					double d = clu.getNB()[j] - expected;
					chi += d * d / expected;
					df++;
				}
			}
			if (n > 0 && df > 0) {
				imp[nCont + k] = clamp(DistributionFunctions.cdfChi(chi, df));
			}
			start = end;
		}
		return imp;
	}

	private static double clamp(double v) {
		return Math.max(0.0, Math.min(1.0, v));
	}
}
