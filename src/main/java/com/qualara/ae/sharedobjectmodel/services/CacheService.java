package com.qualara.ae.sharedobjectmodel.services;

/**
 * The engine's caches of job data, kept by named providers ("spark" ...), each holding one cache
 * per execution.
 */
public interface CacheService {

    void registerCacheProvider(String name, CacheProvider provider);

    void unregisterCacheProvider(String name);

    /**
     * @return the provider registered under name, or null
     */
    CacheProvider getCacheProvider(String name);

    /**
     * Caches of one kind of data, one per execution id.
     */
    interface CacheProvider {

        /**
         * The cache of the execution, made when there is none yet.
         */
        CacheData<?> cacheOf(String executionId);

        /**
         * Drops every cache.
         */
        void clear();
    }

    /**
     * The cache shared by all executions (registered under the id "global").
     */
    interface RDDGlobalCache {

        void registerGloablCache();
    }
}
