package com.qualara.ae.spark;

import com.qualara.ae.sharedobjectmodel.services.CacheService;
import com.qualara.utilities.services.ServiceRegistrar;

/**
 * Makes the cache shared by all executions ("global") of the spark cache provider.
 */
class RDDGlobalCacheImpl implements CacheService.RDDGlobalCache {

    @Override
    public void registerGloablCache() {
        CacheService service = ServiceRegistrar.get().getServiceOrNull(CacheService.class);
        CacheService.CacheProvider spark = service == null ? null : service.getCacheProvider("spark");
        if (spark != null)
            spark.cacheOf("global");
    }
}
