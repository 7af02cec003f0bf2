package com.qualara.ae.orchestrator.engine;

import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

/**
 * Chooses, among the execution shells the shell modules offer, the one that runs a plan.
 */
public interface ExecutionShellSelector {

    void addExecutionShell(ExecutionShell shell);

    void removeExecutionShell(ExecutionShell shell);

    /**
     * @return the shell that runs plan, or null when no shell runs plans of its kind
     */
    ExecutionShell select(ExecutionPlan plan);
}
