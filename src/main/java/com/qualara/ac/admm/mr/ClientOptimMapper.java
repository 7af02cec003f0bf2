/*
 * Runs the client component once over the given input channels and returns null instead of a
 * result map. The shared ADMM input and the offset passed to initMapper are ignored.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.pull.RecordChannel;
import com.qualara.analyticframework.commons.AFUtils;
import com.qualara.analyticframework.componentapi.ComponentContext;

import java.io.DataInput;
import java.util.List;
import java.util.Map;

public class ClientOptimMapper implements ADMMMapper {
	public String copyright(){return "Copyright Example Vendor 2011";}
	
	private ComponentContext context = null;
	private Parameters clientInputParameters = null;
	private List<RecordChannel> clientInputData = null;
	private MapperAgent agent = null;
	
	@Override
	public void initMapper(ComponentContext context,  Parameters parameters, DataInput admmDataInput, List<RecordChannel> clientInputData, Integer offset){
		this.context = context;
		this.clientInputParameters = parameters;
		this.clientInputData = clientInputData;
	}

	@Override
	public Map<String, ACSerializable> getMapperResults(){
		
		// The agent uses the context and parameters kept by initMapper, so initMapper must be
		// called first.
		agent = new MapperAgent(context, clientInputParameters);

		agent.execute(AFUtils.toTraversableBuilder(clientInputData));
		
		return null;
	}
}
