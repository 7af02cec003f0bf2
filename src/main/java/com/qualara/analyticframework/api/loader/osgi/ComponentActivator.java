package com.qualara.analyticframework.api.loader.osgi;

import com.qualara.analyticframework.directorrunner.RegistryPluginProvider;

import java.util.List;

/**
 * Activates one module of directors and components: start registers the module's classes with the
 * framework's plugin provider. Modules subclass it, optionally to state their copyright.
 */
public class ComponentActivator {

    /**
     * The module's copyright notice, or null.
     */
    public String copyright() {
        return null;
    }

    /**
     * Registers each named director or component class with the provider.
     */
    public void start(RegistryPluginProvider provider, List<String> classNames) throws ReflectiveOperationException {
        ClassLoader loader = getClass().getClassLoader();
        for (String name : classNames)
            provider.register(Class.forName(name, true, loader));
    }
}
