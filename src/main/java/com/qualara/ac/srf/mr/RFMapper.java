package com.qualara.ac.srf.mr;

import com.qualara.analyticframework.api.pull.CustomRecordChannel;

/**
 * A mapper of one forest job: it hands its result to the map component as a record channel.
 */
public interface RFMapper {
	CustomRecordChannel getRecordChannel();

	float getProgress();
}
