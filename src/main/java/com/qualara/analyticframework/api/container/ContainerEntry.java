package com.qualara.analyticframework.api.container;

import java.io.InputStream;

/**
 * Describes an entry to be created in a {@link WritableContainer}: its name inside the container
 * and its attributes (notably "mime-type"). Entries read back from a container are
 * {@link ContainerReadEntry} instances, which also give access to the data.
 */
public class ContainerEntry {

    private final String name;
    private final MetaData metaData;

    /**
     * A null metaData is replaced by an empty attribute set.
     */
    public ContainerEntry(String name, MetaData metaData) {
        this.name = name;
        this.metaData = metaData == null ? new MetaData() : metaData;
    }

    public String getName() {
        return name;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    /**
     * An entry that only describes what to write carries no data, so this returns null; entries
     * read from a container override it and return the entry content.
     */
    public InputStream getData() {
        return null;
    }

    @Override
    public String toString() {
        return name + " " + metaData; //$NON-NLS-1$
    }
}
