/*
 * Wraps a Spark pair RDD as a Closeable, so that closing it unpersists the RDD without waiting for
 * its blocks to be removed and then logs the RDD id at info level.
 */
package com.qualara.ae.spark.caching;

import com.qualara.mapreduce.Binary;

import java.io.Closeable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.api.java.JavaPairRDD;

public class CloseableRDD implements Closeable{
    private static final Logger log = Logger.getLogger(CloseableRDD.class);

    private JavaPairRDD<Binary, Binary> javaPair;

    public CloseableRDD(JavaPairRDD<Binary, Binary> javaPair) {
        this.javaPair = javaPair;
    }

    @Override
    public void close() {
        javaPair.unpersist(false);

        if(log.isEnabledFor(Level.INFO))
            log.info("Unpersist RDD with id " + javaPair.id());
    }
}
