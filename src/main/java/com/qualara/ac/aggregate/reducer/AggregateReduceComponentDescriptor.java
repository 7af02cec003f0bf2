/*
 * Static metadata naming this component as the "reducer" of the "aggregate" module. It declares no
 * parameters of its own and returns the director descriptor's supported parameters, so both accept
 * the same parameter set.
 */
package com.qualara.ac.aggregate.reducer;

import com.qualara.ac.aggregate.director.AggregateDirectorDescriptor;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class AggregateReduceComponentDescriptor implements ComponentDescriptor {

	@Override
	public String getDescription() {
		return "Aggregate Reducer Component";
	}

	@Override
	public String getVendor() {
		return "Example Corp";
	}

	@Override
	public String getCopyright() {
		return "(c) Copyright Example Corp. 2012";
	}

	@Override
	public String getVersion() {
		return "1.0.0.0";
	}

	@Override
	public Parameters getSupportedParameters() {
		return new AggregateDirectorDescriptor().getSupportedParameters();
	}
	
	@Override
	public String getComponentId() {
		return "reducer";
	}

	@Override
	public String getModuleId() {
		return "aggregate";
	}

}
