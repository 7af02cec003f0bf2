package com.qualara.analyticframework.directorapi.plans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Several plans that may run side by side; their results are put together in plan order.
 */
public class ParallelExecutionPlan implements ExecutionPlan {
    private final List<ExecutionPlan> plans = new ArrayList<ExecutionPlan>();

    public ParallelExecutionPlan(Iterable<ExecutionPlan> plans) {
        for (ExecutionPlan p : plans)
            this.plans.add(p);
    }

    public List<ExecutionPlan> getPlans() {
        return Collections.unmodifiableList(plans);
    }
}
