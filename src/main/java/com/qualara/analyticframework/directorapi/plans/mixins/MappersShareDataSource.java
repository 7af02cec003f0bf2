package com.qualara.analyticframework.directorapi.plans.mixins;

import com.qualara.utilities.functional.Tuple2;

import java.io.InputStream;
import java.util.Collection;

/**
 * One instruction per map task: task i receives a record channel named by the tuple's first
 * element whose single record holds instruction i (an opaque field), at the mapper target
 * component. getNumberOfTargets tells how many targets the instructions address.
 */
public interface MappersShareDataSource {
    Tuple2<String, Collection<InputStream>> getMapperInstructions();

    int getNumberOfTargets();
}
