/*
 * Finds the "spark" cache provider through the service registrar. Locations count as cached when
 * either the execution's RDD cache or the "global" one returns an entry for them.
 */
package com.qualara.ae.spark.caching;

import com.qualara.ae.orchestrator.cache.CachedLocationsService;
import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.sharedobjectmodel.services.CacheService;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.Collection;

/**
 * Locations are cached when the execution's RDD cache (or the global one) holds an RDD of them.
 */
public class CachedLocationsImpl implements CachedLocationsService {

    @Override
    public boolean isCached(String executionId, Collection<? extends LocInfo> locations) {
        CacheService service = ServiceRegistrar.get().getServiceOrNull(CacheService.class);
        CacheService.CacheProvider spark = service == null ? null : service.getCacheProvider("spark");
        // With no cache service, or no provider named "spark", nothing counts as cached.
        if (spark == null)
            return false;
        // cacheOf creates an empty cache when an id has none, so this check alone can create the
        // execution's cache and the global cache.
        return ((RDDCache) spark.cacheOf(executionId)).get(locations) != null
                || ((RDDCache) spark.cacheOf("global")).get(locations) != null;
    }
}
