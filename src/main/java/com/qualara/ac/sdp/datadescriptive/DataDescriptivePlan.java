/*
 * Describes the data descriptive map-reduce job to the framework. It names the mapper and reducer
 * components and gives each side its own shared payload. The constructor stores the two
 * ACSerializable payloads. getMapperSharedData and getReducerSharedData each pass their payload to
 * generateSharedData under a separate channel name.
 */
package com.qualara.ac.sdp.datadescriptive;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPPlan;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * The plan that represents the execution of the data descriptive map-reduce job.
 */
public class DataDescriptivePlan extends SDPPlan implements MapperSharedData, ReducerSharedData {

    private ACSerializable mapSharedData;
    private ACSerializable redSharedData;

    @Override
    public ComponentId getReducerTargetComponent() {
        // Each call builds a new anonymous ComponentId whose module and component names are fixed
        // strings.
        return new ComponentId(){
            @Override public String getModuleId() { return "sdp"; }
            @Override public String getComponentId() { return "rra_reducer"; }
        };   
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        return new ComponentId(){
            @Override public String getModuleId() { return "sdp"; }
            @Override public String getComponentId() { return "rra_mapper"; }
        };
    }

    public DataDescriptivePlan(MutableParameters pars, ACSerializable mapSharedData, ACSerializable redSharedData) {
        // These component names are the same strings returned by the two target-component methods,
        // so rename them together.
        super(pars, "rra_mapper", "rra_reducer");
        this.mapSharedData = mapSharedData;
        this.redSharedData = redSharedData;
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        // The reducer payload is paired with its own channel name. This keeps it apart from the
        // mapper payload sent on mapSharedDataChannel.
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel", redSharedData);
    }
    
    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel", mapSharedData);
    }
}
