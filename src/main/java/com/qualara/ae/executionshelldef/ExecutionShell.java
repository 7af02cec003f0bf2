package com.qualara.ae.executionshelldef;

import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;

/**
 * An environment that runs execution plans of certain kinds (a sort, a union, map-reduce jobs
 * ...): the engine's shell selector hands each plan to a shell that can run it.
 */
public interface ExecutionShell {

    /**
     * Whether this shell runs plans like plan.
     */
    boolean canExecute(ExecutionPlan plan);

    /**
     * Runs the work's current plan over the work's inputs and returns the plan's results.
     */
    DirectorExecutionResults execute(DirectorWork work, ExecutionTracker tracker);
}
