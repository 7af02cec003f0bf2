package com.qualara.ae.objectstore;

import java.io.Serializable;
import java.util.List;

/**
 * Keeps objects of one user by key, across engine restarts.
 */
public interface ObjectStore {

    /**
     * Keeps the object under the key, replacing an earlier one.
     */
    void put(String key, Serializable value);

    /**
     * @return the object kept under the key, or null
     */
    Object get(String key);

    /**
     * @return the keys of all kept objects, sorted
     */
    List<String> keys();

    /**
     * Deletes the object of the key.
     *
     * @return true when it was there and is gone
     */
    boolean delete(String key);
}
