package com.qualara.analyticframework.directorapi.plans;

/**
 * A data-parallel plan whose reduce stream combines map output grouped on the plan's sort fields.
 */
public interface AggregateExecutionPlan extends DataParallelPlan {
}
