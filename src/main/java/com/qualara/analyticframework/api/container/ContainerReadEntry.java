package com.qualara.analyticframework.api.container;

import java.io.InputStream;

/**
 * An entry read from a {@link ReadableContainer}. The zip containers return a fresh stream over
 * the entry content on every getData call; the caller closes it.
 */
public abstract class ContainerReadEntry extends ContainerEntry {

    public ContainerReadEntry(String name, MetaData metaData) {
        super(name, metaData);
    }

    @Override
    public abstract InputStream getData();
}
