/*
 * Execution plan that adds map-step shared data to the reduce plan of its superclass. The mapper
 * payload is published under "mapSharedDataChannel", the channel name TwoStepMapComponent looks
 * for. The mapper target is module "cluster", component "twostep_mapper", matching that
 * component's descriptor.
 */
package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.ACMapReduceUtils;
import com.qualara.ac.acbase.ACSerializable;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

public class TwoStepMapReduceStatePlan extends TwoStepReduceStatePlan implements
		MapperSharedData {

	private ACSerializable mapSharedData;
	
	public TwoStepMapReduceStatePlan(Parameters parameters,
			ACSerializable mapSharedData, ACSerializable redSharedData) {
		super(parameters, redSharedData);
		this.mapSharedData = mapSharedData;
	}

	@Override
	public Tuple2<String, InputStream> getMapperSharedData() {
		return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
	}

	@Override
	public ComponentId getMapperTargetComponent() {
        // Returns a new anonymous id on each call. The two strings must stay equal to the ones in
        // TwoStepMapComponent.getDescriptor.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "cluster";
            }

            @Override
            public String getComponentId() {
                return "twostep_mapper";
            }
        };
	}

}
