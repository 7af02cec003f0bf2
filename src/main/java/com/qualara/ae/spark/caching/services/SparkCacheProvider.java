/*
 * Hands out one RDDCache per execution id, creates it on the first request for that id, and closes
 * all of them on clear.
 */
package com.qualara.ae.spark.caching.services;

import com.qualara.ae.sharedobjectmodel.services.CacheService;
import com.qualara.ae.spark.caching.RDDCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One RDD cache per execution id.
 */
public class SparkCacheProvider implements CacheService.CacheProvider {

    private final Map<String, RDDCache> caches = new ConcurrentHashMap<String, RDDCache>();

    @Override
    public RDDCache cacheOf(String executionId) {
        // A null id maps to the empty-string key, because ConcurrentHashMap takes no null keys.
        String id = executionId == null ? "" : executionId;
        RDDCache cache = caches.get(id);
        if (cache == null) {
            // putIfAbsent followed by a second read means two racing callers get the same cache.
            // The new RDDCache made by the losing caller is never stored.
            caches.putIfAbsent(id, new RDDCache());
            cache = caches.get(id);
        }
        return cache;
    }

    @Override
    public void clear() {
        for (RDDCache cache : caches.values())
            cache.close();
        caches.clear();
    }
}
