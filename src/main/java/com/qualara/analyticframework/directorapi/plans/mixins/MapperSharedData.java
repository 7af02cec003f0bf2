package com.qualara.analyticframework.directorapi.plans.mixins;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * Data every map task receives: a record channel named by the tuple's first element whose single
 * record holds the bytes of the stream (an opaque field), added to the input of the target
 * component.
 */
public interface MapperSharedData {
    Tuple2<String, InputStream> getMapperSharedData();

    ComponentId getMapperTargetComponent();
}
