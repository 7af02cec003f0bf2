package com.qualara.analyticframework.directorapi.plans;

import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec;

/**
 * A data-parallel plan whose map output is sorted on the plan's sort fields before the reduce
 * stream reads it.
 */
public interface SortExecutionPlan extends DataParallelPlan, SortSpec {
}
