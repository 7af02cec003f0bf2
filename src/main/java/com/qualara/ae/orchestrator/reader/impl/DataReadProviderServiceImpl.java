/*
 * Holds data read providers in a concurrent map keyed by the exact data source type. Registration
 * checks its input and throws on bad input, while removal and lookup turn a null type into a no-op
 * or a miss, because the map rejects null keys.
 */
package com.qualara.ae.orchestrator.reader.impl;

import com.qualara.ae.orchestrator.reader.DataReadProvider;
import com.qualara.ae.orchestrator.reader.DataReadProviderService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory DataReadProviderService; types are matched exactly.
 */
public class DataReadProviderServiceImpl implements DataReadProviderService {

    private final Map<String, DataReadProvider> providers = new ConcurrentHashMap<String, DataReadProvider>();

    @Override
    public void registerProvider(DataReadProvider provider, String dataSourceType) {
        if (provider == null || dataSourceType == null || dataSourceType.isEmpty()) {
            throw new IllegalArgumentException("A data read provider needs a provider and a data source type"); //$NON-NLS-1$
        }
        // A second registration for the same type replaces the first, and the old provider is
        // dropped without notice.
        providers.put(dataSourceType, provider);
    }

    @Override
    public void removeProvider(String dataSourceType) {
        if (dataSourceType != null) {
            providers.remove(dataSourceType);
        }
    }

    @Override
    public DataReadProvider getProvider(String dataSourceType) {
        return dataSourceType == null ? null : providers.get(dataSourceType);
    }
}
