package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.generalizedlinear.base.GLEFilterRecordIterator;
import com.qualara.ac.generalizedlinear.modelpreparation.ModelPreMRResult;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * The model preparation pass of model selection: the parameters of the effects, the frequency
 * of the records, and what the response's values imply for the candidate distributions.
 */
public class ModelSelectPreMRResult extends ModelPreMRResult implements ModelSelectMRResult {

	public ModelSelectPreMRResult() {
	}

	public ModelSelectPreMRResult(GLESettings settings, VarList varList) {
		super(settings, varList);
	}

	@Override
	public void processRecordChannel(RecordChannel recordChannel) {
		updateForIterator(new GLEFilterRecordIterator(recordChannel.getRecordIterator(), varList, settings));
	}
}
