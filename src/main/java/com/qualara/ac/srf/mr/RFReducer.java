package com.qualara.ac.srf.mr;

import com.qualara.analyticframework.api.pull.CustomRecordChannel;

/**
 * A reducer of one forest job: it hands its result to the reduce component as a record channel.
 */
public interface RFReducer {
	float getProgress();

	CustomRecordChannel getRecordChannel();
}
