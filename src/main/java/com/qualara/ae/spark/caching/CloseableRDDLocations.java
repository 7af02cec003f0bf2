/*
 * Ties a persisted pair RDD to the locations and execution id it was cached under. A single close
 * drops its entry from that execution's Spark RDDCache and then unpersists the RDD itself without
 * blocking. The cache step is skipped when no CacheService is registered or when the execution has
 * no cache.
 */
package com.qualara.ae.spark.caching;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.sharedobjectmodel.services.CacheService;
import com.qualara.mapreduce.Binary;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;

public class CloseableRDDLocations implements Closeable {

    private static final Logger log = Logger.getLogger(CloseableRDDLocations.class);

    private Collection<? extends LocInfo> locations = null;

    private String executionId = null;

    private JavaPairRDD<Binary, Binary> rdd = null;

    public CloseableRDDLocations(Collection<? extends LocInfo> locations, String executionId, JavaPairRDD<Binary, Binary> rdd) {
        this.locations = locations;
        this.executionId = executionId;
        this.rdd = rdd;
    }

    @Override
    public void close() throws IOException {
        // Clear cache.
        CacheService cacheService  = ServiceRegistrar.get().getServiceOrNull(CacheService.class);

        if(cacheService != null) {
            CacheService.CacheProvider cacheProvider = cacheService.getCacheProvider("spark");

            // The provider named spark is asked for this execution's cache, and the result is cast
            // to RDDCache, so that provider must hold RDDCache instances.
            RDDCache rddCache = (RDDCache) cacheProvider.cacheOf(this.executionId);

            if(rddCache != null) {
                if(log.isEnabledFor(Level.DEBUG))
                    log.debug("Clear cached RDD from RDDCache: " + this.locations);
                rddCache.uncache(this.locations);
            }
        }
        
        // This runs whether or not the cache held a matching entry, so the RDD passed in is
        // released here even when the location key found nothing.
        this.rdd.unpersist(false);

        if(log.isEnabledFor(Level.INFO))
            log.info("Unpersist RDD with id " + this.rdd.id());
    }
}
