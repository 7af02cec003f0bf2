package com.qualara.analyticframework.directorapi;

import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

/**
 * Plans an analysis. The framework calls init with the (checked) parameters, runs the plan
 * getExecutionPlan returns and hands its results to postAnalyze, whose results are the
 * director's.
 */
public interface ExecutionDirector {
    DirectorDescriptor getDescriptor();

    void init(Parameters parameters, DirectorContext context);

    ExecutionPlan getExecutionPlan();

    DirectorExecutionResults postAnalyze(DirectorExecutionResults results);
}
