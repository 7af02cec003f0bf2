package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.componentapi.ComponentContext;

import java.io.DataInput;
import java.util.List;
import java.util.Map;

/**
 * The work of one ADMM map task on its block of data: set up from the ADMM shared data (the data
 * stream and global parameters) and the client's input data, then run the client and return the
 * map results.
 */
public interface ADMMMapper {

	/**
	 * @param context the component context the client stream runs in
	 * @param parameters the ADMM parameters
	 * @param admmDataInput the serialized ADMMDataStream
	 * @param clientInputData the client's input channels
	 * @param offset the block (mapper) offset
	 */
	void initMapper(ComponentContext context, Parameters parameters, DataInput admmDataInput,
			List<RecordChannel> clientInputData, Integer offset);

	/**
	 * @return the map results by key, or null when there are none
	 */
	Map<String, ACSerializable> getMapperResults();
}
