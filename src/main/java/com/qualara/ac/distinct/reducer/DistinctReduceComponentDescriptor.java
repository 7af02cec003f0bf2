/*
 * Identifies the reducer to the framework with the component id "reducer" under module "distinct",
 * and fixed description and version strings.
 */
package com.qualara.ac.distinct.reducer;

import com.qualara.ac.distinct.director.DistinctDirectorDescriptor;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.componentapi.ComponentDescriptor;

public class DistinctReduceComponentDescriptor implements ComponentDescriptor
{
    public String getDescription() {return "Distinct Reducer Component";}
    public String getVendor() {return "IBM";}
    public String getCopyright() {return "(c) Copyright IBM Corp. 2012";}
    public String getVersion() {return "1.0.0.0";}
    public Parameters getSupportedParameters()
    {
    	// Reuses the director's parameter set, so the reducer accepts the same parameters as the
    	// director.
    	return new DistinctDirectorDescriptor().getSupportedParameters();
    }
    public String getComponentId() {return "reducer";}
	@Override
	public String getModuleId() {
		return "distinct";
	}
}
