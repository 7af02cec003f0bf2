package com.qualara.ae.executionshelldef;

import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.orchestrator.engine.ExecutionShellSelector;
import com.qualara.utilities.services.ServiceRegistrar;

/**
 * A module that brings one execution shell: booted, it offers its shell to the engine's shell
 * selector (once the selector is there); released, it takes it back.
 */
public abstract class AbstractExecutionShellModule implements ReleasableModule {

    public abstract ExecutionShell getExecutionShell();

    @Override
    public void boot() {
        ServiceRegistrar.get().onService(ExecutionShellSelector.class, new ServiceRegistrar.ServiceListener() {
            @Override
            public void available() {
                ServiceRegistrar.get().getService(ExecutionShellSelector.class).addExecutionShell(getExecutionShell());
            }
        });
    }

    @Override
    public void release() {
        ExecutionShellSelector selector = ServiceRegistrar.get().getServiceOrNull(ExecutionShellSelector.class);
        if (selector != null)
            selector.removeExecutionShell(getExecutionShell());
    }
}
