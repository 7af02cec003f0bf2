package com.qualara.ae.rest;

import com.qualara.ae.module.ReleasableModule;
import com.qualara.ae.rest.executor.RequestExecutor;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.List;

/**
 * A module that brings REST request executors: booting registers them with the engine's
 * {@link RuleDispatcher} (registered by the first such module), release takes them away again.
 */
public abstract class AbstractRuleDispatcherRegistrationModule implements ReleasableModule {

    /**
     * @return the executors this module brings
     */
    public abstract List<RequestExecutor> getRequestExecutors();

    @Override
    public void boot() {
        RuleDispatcher dispatcher = ServiceRegistrar.get().registerServiceIfMissing(RuleDispatcher.class,
                new RuleDispatcher());
        for (RequestExecutor executor : getRequestExecutors()) {
            dispatcher.register(executor);
        }
    }

    @Override
    public void release() {
        RuleDispatcher dispatcher = ServiceRegistrar.get().getServiceOrNull(RuleDispatcher.class);
        if (dispatcher != null) {
            for (RequestExecutor executor : getRequestExecutors()) {
                dispatcher.unregister(executor);
            }
        }
    }
}
