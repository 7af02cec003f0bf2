package com.qualara.analyticframework.directorapi.plans;

/**
 * What a director asks the framework to run next; the sub-interfaces say how.
 */
public interface ExecutionPlan {
}
