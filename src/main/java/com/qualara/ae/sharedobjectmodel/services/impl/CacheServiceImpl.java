/*
 * Keeps cache providers in a concurrent map by name, so registering, removing and looking up can
 * happen from several threads. Registering under a name already taken replaces the earlier
 * provider.
 */
package com.qualara.ae.sharedobjectmodel.services.impl;

import com.qualara.ae.sharedobjectmodel.services.CacheService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache providers by name.
 */
public class CacheServiceImpl implements CacheService {

    private final Map<String, CacheProvider> providers = new ConcurrentHashMap<String, CacheProvider>();

    @Override
    public void registerCacheProvider(String name, CacheProvider provider) {
        providers.put(name, provider);
    }

    @Override
    public void unregisterCacheProvider(String name) {
        providers.remove(name);
    }

    @Override
    public CacheProvider getCacheProvider(String name) {
        // A null name gives null here, because ConcurrentHashMap.get throws on a null key.
        return name == null ? null : providers.get(name);
    }
}
