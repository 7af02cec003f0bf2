/*
 * Holds persisted pair RDDs in a map, keyed by a string that the inherited makeKey builds from a
 * location collection, an optional branch and a boolean flag. cache stores an RDD under the
 * false-flag key with no branch. get and uncache try the false-flag key first and fall back to the
 * true-flag key. close unpersists every stored RDD and empties the map, and iterable streams one
 * cached RDD to the driver as records.
 */
package com.qualara.ae.spark.caching;

import com.qualara.ae.sharedobjectmodel.locations.LocInfo;
import com.qualara.ae.sharedobjectmodel.services.CacheData;
import com.qualara.datarecord.Record;
import com.qualara.mapreduce.Binary;
import com.qualara.mapreduce.binaries.BinRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;

import scala.Tuple2;

public class RDDCache extends CacheData<JavaPairRDD<Binary, Binary>> {

    private static final Logger log = Logger.getLogger(RDDCache.class);

    /**
     * Maps each makeKey string to its RDD; a second cache call with the same locations replaces
     * the earlier map entry.
     */
    private Map<String, JavaPairRDD<Binary, Binary>> rddsPerLocations;

    public RDDCache() {
        this.rddsPerLocations = new HashMap<>();
    }

    @Override
    public JavaPairRDD<Binary, Binary> cache(Collection<? extends LocInfo> locations, JavaPairRDD<Binary, Binary> rdd) {
        String key = makeKey(locations, null, false);

        // An empty key is not stored, but the RDD is still returned, so callers get it back either
        // way.
        if(!key.isEmpty())
            this.rddsPerLocations.put(key, rdd);

        return rdd;
    }

    public void uncache(Collection<? extends LocInfo> locations) {
        String key = makeKey(locations, null, false);
        // The false-flag key is tried first; only on a miss is the true-flag key built and looked
        // up, and the key that hit is the one removed below.
        JavaPairRDD<Binary, Binary> r = this.rddsPerLocations.get(key);
        if(r == null) {
            key = makeKey(locations, null, true);
            r = this.rddsPerLocations.get(key);
        }

        if(r != null) {
            // This uses the no-argument unpersist, while close and the Closeable wrappers use
            // unpersist(false).
            r.unpersist();

            if(log.isEnabledFor(Level.INFO))
                log.info("Unpersist RDD with id " + r.id());

            this.rddsPerLocations.remove(key);
        }
    }

    @Override
    public JavaPairRDD<Binary, Binary> get(Collection<? extends LocInfo> locations) {
        String key = makeKey(locations, null, false);
        JavaPairRDD<Binary, Binary> r = this.rddsPerLocations.get(key);
        if(r == null) {
            key = makeKey(locations, null, true);
            r = this.rddsPerLocations.get(key);
        }
        return r;
    }

    @Override
    public JavaPairRDD<Binary, Binary> get(Collection<? extends LocInfo> locations, String branch) {
        String key = makeKey(locations, branch, false);
        JavaPairRDD<Binary, Binary> r = this.rddsPerLocations.get(key);
        // This is the same two-step lookup as the branchless get, with the branch folded into both
        // keys.
        if(r == null) {
            key = makeKey(locations, branch, true);
            r = this.rddsPerLocations.get(key);
        }
        return r;
    }

    public void close() {
        for(JavaPairRDD<Binary, Binary> rdd : this.rddsPerLocations.values()) {
            rdd.unpersist(false);

            if(log.isEnabledFor(Level.INFO))
                log.info("Unpersist RDD with id " + rdd.id());
        }
        this.rddsPerLocations.clear();
    }

    public Iterable<Record> iterable(Collection<? extends LocInfo> locations) {
        final JavaPairRDD<Binary, Binary> r = get(locations);

        // Returns null, not an empty iterable, when neither key finds an RDD.
        if(r == null)
            return null;

        Iterable<Record> recordIterable = new Iterable<Record>() {
            public Iterator<Record> iterator() {
                return new Iterator<Record>() {
                    // toLocalIterator brings the RDD to the driver one partition at a time, and it
                    // is created on each iterator() call, so every new iteration fetches the data
                    // again.
                    final Iterator<Tuple2<Binary, Binary>> rddIterator = r.toLocalIterator();

                    public boolean hasNext() {
                        return rddIterator.hasNext();
                    }

                    public Record next() {
                        Tuple2<Binary, Binary> r = rddIterator.next();

                        // Pairs whose value is not a BinRecord come out as null rather than being
                        // skipped, so consumers see null records.
                        if(r._2 instanceof BinRecord) {
                            Record rec = ((BinRecord)r._2).getRecord();
                            return rec;
                        }

                        return null;
                    }

                    public void remove() {
                    }
                };
            }
        };

        return recordIterable;
    }
}
