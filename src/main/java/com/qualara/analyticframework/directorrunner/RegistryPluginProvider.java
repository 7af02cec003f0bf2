package com.qualara.analyticframework.directorrunner;

import com.qualara.analyticframework.api.loader.osgi.ComponentActivator;
import com.qualara.analyticframework.componentapi.AnalyticComponent;
import com.qualara.analyticframework.directorapi.ExecutionDirector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The plugin provider of this program: directors and components come from the plain registry
 * shipped with the code (REGISTRY on the class path). Each "activator" line names a module's
 * ComponentActivator followed by the classes of its directors and components; starting the
 * activator registers them here under the module and id their descriptors give. "module" lines
 * name engine modules, booted by the start.
 */
public class RegistryPluginProvider implements PluginProvider {
    private static final Logger log = Logger.getLogger(RegistryPluginProvider.class);

    public static final String REGISTRY = "com/qualara/analyticframework/directorrunner/registry.txt";

    private static RegistryPluginProvider instance;

    private final Map<String, Class<? extends ExecutionDirector>> directors = new LinkedHashMap<String, Class<? extends ExecutionDirector>>();
    private final Map<String, Class<? extends AnalyticComponent>> components = new LinkedHashMap<String, Class<? extends AnalyticComponent>>();
    private final List<String> engineModules = new ArrayList<String>();
    private final List<ComponentActivator> activators = new ArrayList<ComponentActivator>();

    /**
     * The provider read from the registry on the class path, loaded on first use.
     */
    public static synchronized RegistryPluginProvider get() {
        if (instance == null) {
            RegistryPluginProvider provider = new RegistryPluginProvider();
            InputStream in = RegistryPluginProvider.class.getClassLoader().getResourceAsStream(REGISTRY);
            if (in == null)
                throw new IllegalStateException("Registry not found on the class path: " + REGISTRY);
            try {
                provider.load(in);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    log.debug("Closing registry", e);
                }
            }
            instance = provider;
        }
        return instance;
    }

    /**
     * Reads registry lines: blank lines and lines starting with # are skipped.
     */
    public void load(InputStream in) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                List<String> words = Arrays.asList(line.split("\\s+"));
                if (words.get(0).equals("module")) {
                    engineModules.addAll(words.subList(1, words.size()));
                } else if (words.get(0).equals("activator") && words.size() > 1) {
                    ComponentActivator activator = (ComponentActivator) Class.forName(words.get(1))
                            .getDeclaredConstructor().newInstance();
                    activator.start(this, words.subList(2, words.size()));
                    activators.add(activator);
                } else {
                    throw new IllegalArgumentException("Bad registry line: " + line);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the registry", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start an activator of the registry", e);
        }
    }

    /**
     * Registers a director or component class under the module and id its descriptor gives.
     */
    @SuppressWarnings("unchecked")
    public void register(Class<?> pluginClass) {
        Object plugin = newInstance(pluginClass);
        if (plugin instanceof ExecutionDirector) {
            ExecutionDirector d = (ExecutionDirector) plugin;
            directors.put(key(d.getDescriptor().getModuleId(), d.getDescriptor().getDirectorId()),
                    (Class<? extends ExecutionDirector>) pluginClass);
        } else if (plugin instanceof AnalyticComponent) {
            AnalyticComponent c = (AnalyticComponent) plugin;
            components.put(key(c.getDescriptor().getModuleId(), c.getDescriptor().getComponentId()),
                    (Class<? extends AnalyticComponent>) pluginClass);
        } else {
            throw new IllegalArgumentException(pluginClass + " is neither a director nor a component");
        }
    }

    /**
     * Names of the engine module classes the registry lists, in boot order.
     */
    public List<String> getEngineModules() {
        return engineModules;
    }

    public List<ComponentActivator> getActivators() {
        return activators;
    }

    @Override
    public ExecutionDirector getDirector(String moduleId, String directorId) {
        Class<? extends ExecutionDirector> c = directors.get(key(moduleId, directorId));
        return c == null ? null : newInstance(c);
    }

    @Override
    public AnalyticComponent getComponent(String moduleId, String componentId) {
        Class<? extends AnalyticComponent> c = components.get(key(moduleId, componentId));
        return c == null ? null : newInstance(c);
    }

    private static String key(String moduleId, String id) {
        return moduleId + "/" + id;
    }

    private static <T> T newInstance(Class<T> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + c.getName(), e);
        }
    }
}
