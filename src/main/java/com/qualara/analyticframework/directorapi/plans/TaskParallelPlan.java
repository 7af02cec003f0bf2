package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.stream.ExecutionStream;

/**
 * Runs the map stream once per task rather than over the input data: each map task gets its own
 * instruction (MappersShareDataSource) and the shared data (MapperSharedData); the reduce stream,
 * when there is one, reads the map output as in a data-parallel plan.
 */
public interface TaskParallelPlan extends ExecutionPlan {
    ExecutionStream getMapStream();

    ExecutionStream getReduceStream();
}
