/*
 * Identifies the mapper to the framework with the component id "mapper" under module "distinct",
 * and fixed description and version strings.
 */
package com.qualara.ac.distinct.mapper;

import com.qualara.ac.distinct.director.DistinctDirectorDescriptor;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class DistinctMapComponentDescriptor implements ComponentDescriptor
{
    public String getDescription() {return "Distinct Mapper Component";}
    public String getVendor() {return "IBM";}
    public String getCopyright() {return "(c) Copyright IBM Corp. 2012";}
    public String getVersion() {return "1.0.0.0";}
    public Parameters getSupportedParameters()
    {
    	// Returns the director's parameter set, so the mapper accepts the same parameters as the
    	// director.
    	return new DistinctDirectorDescriptor().getSupportedParameters();
    }
    public String getComponentId() {return "mapper";}
	@Override
	public String getModuleId() {
		return "distinct";
	}
}
