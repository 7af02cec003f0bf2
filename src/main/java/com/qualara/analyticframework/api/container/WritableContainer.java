package com.qualara.analyticframework.api.container;

import java.io.Closeable;
import java.io.OutputStream;

/**
 * A container being written. Usage: open, then for each entry createEntry and write the entry
 * content into the returned stream and close that stream, then close the container; afterwards
 * asReadableContainer gives the container for reading.
 */
public interface WritableContainer extends Closeable {

    /**
     * Starts writing the container.
     */
    void open();

    /**
     * Starts a new entry with the entry's name and attributes and returns the stream its content
     * is written to. Closing that stream ends the entry (it does not close the container); starting
     * another entry also ends the current one. The entry may be a {@link ContainerReadEntry} of
     * another container: only its name and attributes are taken, the caller copies the data.
     */
    OutputStream createEntry(ContainerEntry entry);

    /**
     * Ends the last entry, writes the container attributes and finishes the container. Closing
     * again does nothing.
     */
    @Override
    void close();

    /**
     * @return a readable view of what has been written (all of it once the container is closed)
     */
    ReadableContainer asReadableContainer();
}
