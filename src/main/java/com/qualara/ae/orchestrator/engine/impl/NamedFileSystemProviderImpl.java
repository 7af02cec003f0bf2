/*
 * Maps names to file system providers and keeps first-registration order; every method
 * synchronizes on this instance, so threads can register and look up together.
 */
package com.qualara.ae.orchestrator.engine.impl;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.NamedFileSystemProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The engine's file systems by name, in the order they were registered.
 */
public class NamedFileSystemProviderImpl implements NamedFileSystemProvider {

    private final Map<String, FileSystemProvider> providers = new LinkedHashMap<String, FileSystemProvider>();

    @Override
    public synchronized void registerFileSystem(String name, FileSystemProvider provider) {
        // Registering a name again replaces its provider but keeps the name's first position.
        providers.put(name, provider);
    }

    @Override
    public synchronized FileSystemProvider byName(String name) {
        return providers.get(name);
    }

    @Override
    public synchronized Collection<String> getAvailableNames() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<String>(providers.keySet());
    }
}
