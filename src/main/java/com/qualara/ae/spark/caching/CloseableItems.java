package com.qualara.ae.spark.caching;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Things to close together; a failure to close one is logged and the others are still closed.
 */
public class CloseableItems implements Closeable {

    private static final Logger log = Logger.getLogger(CloseableItems.class);

    private final List<Closeable> items = new ArrayList<Closeable>();

    public synchronized void add(Closeable item) {
        items.add(item);
    }

    @Override
    public synchronized void close() {
        for (Closeable item : items) {
            try {
                item.close();
            } catch (Exception e) {
                log.warn("Cannot close " + item, e);
            }
        }
        items.clear();
    }
}
