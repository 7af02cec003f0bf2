package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.modelpreparation.TargetDistCount;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

/**
 * The preparation pass of the enhancement stage of model selection, after interaction effects
 * were added to the model: it finds the parameters of all the effects again. The frequency and
 * the target's category counts are those known already.
 */
public class ModelSelectPreForEnhanceMRResult extends ModelSelectPreMRResult {

	public ModelSelectPreForEnhanceMRResult() {
	}

	/**
	 * @param settings the settings, with the interaction effects
	 * @param varList the variables
	 * @param enhance whether the pass belongs to the enhancement stage
	 * @param totalFreq the frequency of the records
	 * @param targetDistCount the counts of the target's categories
	 */
	public ModelSelectPreForEnhanceMRResult(GLESettings settings, VarList varList, boolean enhance, int totalFreq,
			TargetDistCount targetDistCount) {
		super(settings, varList);
	}
}
