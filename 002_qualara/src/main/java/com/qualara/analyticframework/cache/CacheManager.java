package com.qualara.analyticframework.cache;

/**
 * The cache a stream executor keeps for the record channels its components read more than once.
 */
public class CacheManager {
}
