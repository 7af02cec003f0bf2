package com.qualara.analyticframework.api.container;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Set;

/**
 * A named set of entries (model files such as PMML or StatXML, data models, JSON ...) with
 * container-level attributes. The zip implementations read the format written by the
 * {@link WritableContainer} implementations: one zip entry per container entry carrying its
 * attributes in the zip extra field, plus a ".meta" entry with the container attributes
 * (including "name").
 * <p>
 * Usage: open, read entries, close. getEntry may also be used without open.
 */
public interface ReadableContainer extends Closeable {

    /**
     * Reads the entry list and the container attributes.
     */
    void open();

    /**
     * Releases what open acquired.
     */
    @Override
    void close();

    /**
     * @return the container name (the "name" attribute of the container), null when unknown
     */
    String getName();

    /**
     * @return the names of all entries, in container order (the ".meta" entry is not listed)
     */
    Set<String> getEntriesSet();

    /**
     * @return the entry of that name, or null when there is none
     */
    ContainerReadEntry getEntry(String name);

    /**
     * @return the first entry whose "mime-type" attribute equals mimeType, or null
     */
    ContainerReadEntry getEntryByMimeType(String mimeType);

    /**
     * @return the container-level attributes
     */
    MetaData getMetaData();

    /**
     * @return the whole container in its serialized (zip) form, e.g. to store it as a file that
     *         ZipReadContainer reads back
     */
    InputStream asInputStream();
}
