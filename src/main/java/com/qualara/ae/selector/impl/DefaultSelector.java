package com.qualara.ae.selector.impl;

import com.qualara.ae.executionshelldef.ExecutionShell;
import com.qualara.ae.orchestrator.engine.ExecutionShellSelector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the first shell (in the order the shell modules offered them) that runs the plan's kind.
 * One shell of each class is kept: a shell offered again replaces the earlier one of its class.
 */
public class DefaultSelector implements ExecutionShellSelector {

    private final Map<Class<?>, ExecutionShell> shells = new LinkedHashMap<Class<?>, ExecutionShell>();

    @Override
    public synchronized void addExecutionShell(ExecutionShell shell) {
        shells.put(shell.getClass(), shell);
    }

    @Override
    public synchronized void removeExecutionShell(ExecutionShell shell) {
        if (shells.get(shell.getClass()) == shell)
            shells.remove(shell.getClass());
    }

    @Override
    public synchronized ExecutionShell select(ExecutionPlan plan) {
        List<ExecutionShell> all = new ArrayList<ExecutionShell>(shells.values());
        for (ExecutionShell shell : all)
            if (plan != null && shell.canExecute(plan))
                return shell;
        return null;
    }
}
