package com.qualara.utilities.container;

import java.io.InputStream;

/**
 * One named entry of a container together with its attributes (the zip extra field of the entry
 * in a zip container).
 */
public class Entry {

    private final String name;
    private final ContainerMetaData metaData;

    /**
     * A null metaData is replaced by an empty attribute set.
     */
    public Entry(String name, ContainerMetaData metaData) {
        this.name = name;
        this.metaData = metaData == null ? new ContainerMetaData() : metaData;
    }

    public String getName() {
        return name;
    }

    public ContainerMetaData getMetaData() {
        return metaData;
    }

    @Override
    public String toString() {
        return name + " " + metaData; //$NON-NLS-1$
    }

    /**
     * An entry read from a container: getData returns the entry content. Implementations decide
     * whether each call returns a fresh stream (the zip readers do).
     */
    public abstract static class ReadEntry extends Entry {

        public ReadEntry(String name, ContainerMetaData metaData) {
            super(name, metaData);
        }

        public abstract InputStream getData();
    }
}
