package com.qualara.ac.generalizedlinear.modelselection.sample;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.modelselection.base.ModelSelectPreMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;

/**
 * The first pass of model selection: the number of valid cases, which decides whether model
 * selection works on a sample, and the counts of the target's categories, which a stratified
 * sample needs.
 */
public class PreSampleMRResult extends ModelSelectPreMRResult {

	public PreSampleMRResult() {
	}

	public PreSampleMRResult(GLESettings settings, VarList varList) {
		super(settings, varList);
	}

	/**
	 * @return the frequency of the valid records
	 */
	public double getCaseCount() {
		return freqCount;
	}
}
