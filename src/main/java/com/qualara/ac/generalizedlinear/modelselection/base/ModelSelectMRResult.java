package com.qualara.ac.generalizedlinear.modelselection.base;

import com.qualara.ac.generalizedlinear.base.GLEMRResult;
import com.qualara.analyticframework.api.pull.RecordChannel;

/**
 * The result of a pass of model selection, which it makes over the records of a channel (the
 * input records, or those cached by model selection).
 */
public interface ModelSelectMRResult extends GLEMRResult, com.qualara.ac.acbase.ACSerializable {

	/**
	 * Passes over the valid records of the channel.
	 */
	void processRecordChannel(RecordChannel recordChannel);
}
