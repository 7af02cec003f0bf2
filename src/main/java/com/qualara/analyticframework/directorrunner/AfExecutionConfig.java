package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.ExecutionConfig;

/**
 * The execution config of director runs: plugins come from the given provider, by default the
 * program's registry.
 */
public class AfExecutionConfig extends ExecutionConfig {
    private final PluginProvider provider;

    public AfExecutionConfig() {
        this(RegistryPluginProvider.get());
    }

    public AfExecutionConfig(PluginProvider provider) {
        this.provider = provider;
    }

    @Override
    public PluginProvider getDirectorProvider() {
        return provider;
    }
}
