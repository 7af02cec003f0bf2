package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.api.stream.ExecutionStream;

/**
 * Runs the map stream over every part of the input data and, when there is a reduce stream, the
 * reduce stream over the map output (sorted first when the plan is a SortSpec). A null reduce
 * stream makes the map output the result.
 */
public interface DataParallelPlan extends ExecutionPlan {
    ExecutionStream getMapStream();

    ExecutionStream getReduceStream();
}
