/*
 * Removes unsuitable fields from the continuous and categorical variable index lists held in the
 * settings, using each variable's descriptive result. filtering() finds the result for every
 * listed index and marks the field for removal if its role is a weight or record id, or if it has
 * too many missing values. It also marks a continuous field whose coefficient of variation is too
 * small, and a categorical field whose largest category is too dominant. A reason is recorded in
 * the settings for each marked field, and the surviving indices are written back. When filtering
 * is disabled or there are no results, the settings are left untouched.
 */
package com.qualara.ac.cluster.twostep.featureprepare;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.cluster.twostep.model.FilteringReasons;
import com.qualara.ac.cluster.twostep.settings.TwoStepSettings;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

public class FeatureFiltering {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	VarList varList = null;
	TwoStepSettings settings = null;
	/**
	 * Searched by variable index. It may be null or empty, in which case filtering does nothing.
	 */
	List<DEResult> deResult = null;

	public FeatureFiltering(List<DEResult> deResult, final TwoStepSettings settings, final VarList varList) {
		this.varList = varList;
		this.settings = settings;
		this.deResult = deResult;
	}

	/**
	 * Returns true only when filtering actually ran. The settings are changed in place, so a
	 * second call filters the already reduced index lists.
	 */
	public boolean filtering() {
		boolean res = true;

		if (!settings.isFeatureFiltering() || deResult == null || deResult.size() <= 0) {
			res = false;
		} else {
			int[] contVarInd = settings.getContVarIndex();
			int[] catVarInd = settings.getCatVarIndex();

			// Bit i refers to position i in contVarInd, not to the variable index. This lets the
			// write-back keep the original order.
			CCBitSet contFlag = new CCBitSet(contVarInd.length);
			for (int i = 0; i < contVarInd.length; i++) {
				int index = contVarInd[i];
				DEResult r = getDEResult(index);
				// A variable with no descriptive result is never flagged and so is kept.
				if (r != null) {
					VariableRole role = r.getRole();
					String field = varList.getVar(index).getName();

					// The checks are tried in order and only the first match records a reason. A
					// record id field with many missing values gets RECROD_ID_FIELD only.
					if (role == VariableRole.AnalysisWeight) {
						settings.addFilteringReason(field, FilteringReasons.ANALYSIS_WEIGHT_FIELD);
						contFlag.set(i);
					} else if (role == VariableRole.FrequencyWeight) {
						settings.addFilteringReason(field, FilteringReasons.FREQUENCY_WEIGHT_FIELD);
						contFlag.set(i);
					} else if (role == VariableRole.RecordId) {
						settings.addFilteringReason(field, FilteringReasons.RECROD_ID_FIELD);
						contFlag.set(i);
					} else if (r.getFeatureMisPercent() > settings.getFeatureMisPercent()) {
						settings.addFilteringReason(field, FilteringReasons.MISSING_VALUES);
						contFlag.set(i);
					} else if (Math.abs(r.getCoefVariation()) < settings.getCoefRange()) {
						settings.addFilteringReason(field, FilteringReasons.COEFFICIENT_VARIATION);
						contFlag.set(i);
					}
				}
			}

			CCBitSet catFlag = new CCBitSet(catVarInd.length);
			for (int i = 0; i < catVarInd.length; i++) {
				int index = catVarInd[i];
				DEResult r = getDEResult(index);
				if (r != null) {
					VariableRole role = r.getRole();
					String field = varList.getVar(index).getName();

					if (role == VariableRole.AnalysisWeight) {
						settings.addFilteringReason(field, FilteringReasons.ANALYSIS_WEIGHT_FIELD);
						catFlag.set(i);
					} else if (role == VariableRole.FrequencyWeight) {
						settings.addFilteringReason(field, FilteringReasons.FREQUENCY_WEIGHT_FIELD);
						catFlag.set(i);
					} else if (role == VariableRole.RecordId) {
						settings.addFilteringReason(field, FilteringReasons.RECROD_ID_FIELD);
						catFlag.set(i);
					} else if (r.getFeatureMisPercent() > settings.getFeatureMisPercent()) {
						settings.addFilteringReason(field, FilteringReasons.MISSING_VALUES);
						catFlag.set(i);
					} else if (r.getMaxCategoryPercent() > settings.getOneCatLargePercent()) {
						settings.addFilteringReason(field, FilteringReasons.ONE_CATEGORY_WITH_LARGE_PERCENTAGE);
						catFlag.set(i);
					}
				}
			}

			// Surviving indices keep their original relative order.
			List<Integer> contVarList = new ArrayList<Integer>(contVarInd.length);
			for (int i = 0; i < contVarInd.length; i++) {
				if (!contFlag.isIn(i)) {
					contVarList.add(contVarInd[i]);
				}
			}
			settings.setContVarIndex(ACUtils.toArray(contVarList));

			List<Integer> catVarList = new ArrayList<Integer>(catVarInd.length);
			for (int i = 0; i < catVarInd.length; i++) {
				if (!catFlag.isIn(i)) {
					catVarList.add(catVarInd[i]);
				}
			}
			settings.setCatVarIndex(ACUtils.toArray(catVarList));
		}

		return res;
	}

	/**
	 * Linear scan in which the first match wins. Returns null when no result has this variable
	 * index.
	 */
	private DEResult getDEResult(int index) {
		for (DEResult r : deResult) {
			if (r.getVar() == index) {
				return r;
			}
		}
		return null;
	}
}
