/*
 * Describes a map-reduce job for the sdp module that routes work to the ra_mapper and ra_reducer
 * components. It hands each side its own serialized payload as shared data.
 */
package com.qualara.ac.sdp.computation;

import com.qualara.ac.acbase.mr.ACMapReduceUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.sdp.base.MutableParameters;
import com.qualara.ac.sdp.base.SDPPlan;
import com.qualara.analyticframework.api.ComponentId;
import com.qualara.analyticframework.directorapi.plans.mixins.MapperSharedData;
import com.qualara.analyticframework.directorapi.plans.mixins.ReducerSharedData;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

public class BivariateComputationPlan extends SDPPlan implements ReducerSharedData, MapperSharedData {
    private ACSerializable redSharedData;

    private ACSerializable mapSharedData;

    @Override
    public ComponentId getReducerTargetComponent() {
        // A new anonymous ComponentId is built on each call, and its ids match the reducer name
        // given to the superclass.
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "sdp";
            }

            @Override
            public String getComponentId() {
                return "ra_reducer";
            }
        };
    }

    public BivariateComputationPlan(MutableParameters pars, ACSerializable mapSharedData,
            ACSerializable redSharedData) {
        // The component names passed up must stay in step with the ids returned by the two target
        // methods.
        super(pars, "ra_mapper", "ra_reducer");
        this.mapSharedData = mapSharedData;
        this.redSharedData = redSharedData;
    }

    @Override
    public Tuple2<String, InputStream> getReducerSharedData() {
        // Serializes the reducer payload under the channel name redSharedDataChannel each time it
        // is called. The mapper side uses mapSharedDataChannel instead.
        return ACMapReduceUtils.generateSharedData("redSharedDataChannel",redSharedData);
    }

    @Override
    public Tuple2<String, InputStream> getMapperSharedData() {
        return ACMapReduceUtils.generateSharedData("mapSharedDataChannel",mapSharedData);
    }

    @Override
    public ComponentId getMapperTargetComponent() {
        return new ComponentId() {
            @Override
            public String getModuleId() {
                return "sdp";
            }

            @Override
            public String getComponentId() {
                return "ra_mapper";
            }
        };
    }
}
