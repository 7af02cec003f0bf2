package com.qualara.ae.persistence;

import java.util.List;

/**
 * Keeps the engine's data converters: named definitions (text such as a JSON or XML
 * specification) of how the values of a data source are converted when it is read.
 */
public interface DataConverterStore {

    /**
     * Keeps the definition under the name, replacing an earlier one.
     */
    void put(String name, String definition);

    /**
     * @return the definition kept under the name, or null
     */
    String get(String name);

    /**
     * @return the names of all kept data converters, sorted
     */
    List<String> list();

    /**
     * Deletes the data converter of the name.
     *
     * @return true when it was there and is gone
     */
    boolean delete(String name);
}
