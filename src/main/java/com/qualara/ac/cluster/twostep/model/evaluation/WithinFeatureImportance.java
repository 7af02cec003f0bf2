package com.qualara.ac.cluster.twostep.model.evaluation;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.cluster.twostep.model.CFEntry;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Importance of each field within one cluster: the importance (see AcrossFeatureImportance) of
 * the field to splitting the cases into that cluster and all the other clusters together.
 */
public class WithinFeatureImportance {
	private final VarList varList;
	private final TwoStepSettings settings;

	public WithinFeatureImportance(VarList varList, TwoStepSettings settings, List<CFEntry> clusters) {
		this.varList = varList;
		this.settings = settings;
	}

	/**
	 * The importance of every field, continuous fields first, within cluster cluInd.
	 */
	public double[] getAllFeatureImportance(List<CFEntry> clusters, int cluInd, long totalCount) {
		CFEntry rest = new CFEntry(settings.getContVarIndex(), settings.getCatVarIndex(), settings.getCatVarCntIndex());
		for (int i = 0; i < clusters.size(); i++) {
			if (i != cluInd) {
				rest.merge(clusters.get(i).clone());
			}
		}
		List<CFEntry> split = new ArrayList<CFEntry>(2);
		split.add(clusters.get(cluInd));
		split.add(rest);
		return new AcrossFeatureImportance(varList, settings, split).getAllFeatureImportance();
	}
}
