package com.qualara.analyticframework.directorapi.plans.mixins;

import com.qualara.analyticframework.api.ComponentId;
import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;

/**
 * Data every reduce task receives, as MapperSharedData gives it to map tasks.
 */
public interface ReducerSharedData {
    Tuple2<String, InputStream> getReducerSharedData();

    ComponentId getReducerTargetComponent();
}
