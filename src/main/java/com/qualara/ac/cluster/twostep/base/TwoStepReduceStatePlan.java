/*
 * Adds reducer shared data to the base plan: the serialized object given at construction is
 * packaged by ACMapReduceUtils under the channel "redSharedDataChannel". The target component it
 * names, twostep_reducer in module cluster, is the same component the inherited reduce stream
 * runs.
 */
package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

public class TwoStepReduceStatePlan extends TwoStepPlan 
                    implements ReducerSharedData {

	
	/**
	 * Represents the serialized reducer shared information. 
	 */
	private ACSerializable redSharedData;
	
    /**
     * Constructor.
     * @param parameters
     *          The parameters.
     * @param redSharedData
     *          The serialized reducer shared information.
     */
	public TwoStepReduceStatePlan(Parameters parameters, 
            ACSerializable redSharedData) {
		super(parameters);
		this.redSharedData = redSharedData;
	}
	
    @Override
	public Tuple2<String, InputStream> getReducerSharedData() {
		return ACMapReduceUtils.generateSharedData(
			        "redSharedDataChannel", this.redSharedData); 
	}
	
	@Override
	public ComponentId getReducerTargetComponent() {
        // These ids must match the reducer component in getReduceStream, or the shared data is
        // addressed to a different component.
        return new ComponentId() {

             @Override
            public String getComponentId() {
                return "twostep_reducer";
            }

            @Override
            public String getModuleId() {
                return "cluster";
            }

        };

	}	
}
