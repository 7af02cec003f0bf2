/*
 * Builds a plan from mutable parameters and carries one serializable object to the reducer as
 * shared data, naming that reducer by fixed module and component ids.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.base.DEPlan;
import com.qualara.ac.descriptives.base.DEUtility;
import com.qualara.ac.descriptives.base.MutableParameters;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

public class DataSummaryPlan extends DEPlan implements ReducerSharedData {

	@Override
	public String copyright() 
	{
        return "Copyright Acme Software 2011";
    }
	/**
	 * Set only by the constructor and read only when getReducerSharedData packs it.
	 */
	private ACSerializable redSharedData;

	
	
	public ComponentId getReducerTargetComponent() 
	{
		// A new anonymous id is built on each call, always returning the same two fixed strings.
		return new ComponentId() {
			
			public String getModuleId() {
				return "descriptives";
			}
			
			public String getComponentId() {
				return "descriptives_reducer";
			}
		};
	}

	public DataSummaryPlan(MutableParameters pars, ACSerializable redSharedData) 
	{
		super(pars);
		this.redSharedData = redSharedData;
	}

	public Tuple2<String, InputStream> getReducerSharedData() 
	{
		// The object is packed under the fixed channel name redSharedDataChannel.
		return DEUtility.generateSharedData("redSharedDataChannel",redSharedData);
	}


}
