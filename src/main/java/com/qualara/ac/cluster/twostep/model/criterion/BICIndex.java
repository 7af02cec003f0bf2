package com.qualara.ac.cluster.twostep.model.criterion;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;

import java.util.List;

/**
 * Bayesian information criterion: the likelihood terms of AICIndex with a penalty of log(N) in
 * place of 2 per parameter, N the number of cases. A continuous variable has 2 parameters per
 * cluster (mean and variance), a categorical one the number of its categories less 1.
 */
public class BICIndex extends AICIndex {

	public BICIndex(VarList varList, TwoStepSettings settings) {
		super(varList, settings);
	}

	/**
	 * The parameters per cluster of variable k.
	 */
	private double numOfParameters(int k) {
		return varList.getVar(k).isContinuous() ? 2 : varList.getVar(k).getEncoder().getNumOfCategories() - 1;
	}

	/**
	 * What changes from AIC to BIC for the given number of parameters.
	 */
	private double penaltyChange(double parameters, long nCases) {
		return nCases > 0 ? parameters * (Math.log(nCases) - 2) : 0;
	}

	@Override
	public double getCriterionIndexFeatureK(List<CFEntry> subclusters, int k) {
		long nCases = 0;
		for (CFEntry subcluster : subclusters) {
			nCases += subcluster.getN();
		}
		return super.getCriterionIndexFeatureK(subclusters, k)
				+ penaltyChange(subclusters.size() * numOfParameters(k), nCases);
	}

	@Override
	public double getOneClusterCIFeatrueK(List<CFEntry> clus, int cluInd, int k, int ind, long allCaseNum) {
		return super.getOneClusterCIFeatrueK(clus, cluInd, k, ind, allCaseNum)
				+ penaltyChange(2 * numOfParameters(k), allCaseNum);
	}

	@Override
	public double getOneCluCI0FeaK(CFEntry clu, int k, int ind, long allCaseNum) {
		return super.getOneCluCI0FeaK(clu, k, ind, allCaseNum) + penaltyChange(numOfParameters(k), allCaseNum);
	}
}
