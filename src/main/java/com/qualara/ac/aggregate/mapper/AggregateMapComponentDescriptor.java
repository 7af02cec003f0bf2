/*
 * Identifies the mapper component, with id "mapper" in module "aggregate", which is the descriptor
 * AggregatePlan reads ids from. The supported parameters are delegated to the director descriptor,
 * so the mapper and director validate the same schema.
 */
package com.qualara.ac.aggregate.mapper;

import com.qualara.ac.aggregate.director.AggregateDirectorDescriptor;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class AggregateMapComponentDescriptor implements ComponentDescriptor {
	@Override
	public String getDescription() {
		return "Aggregate Mapper Component";
	}

	@Override
	public String getVendor() {
		return "Example Analytics";
	}

	@Override
	public String getCopyright() {
		return "(c) Copyright Example Analytics 2012";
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
		return "mapper";
	}

	@Override
	public String getModuleId() {
		return "aggregate";
	}
}
