package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerReadEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.utilities.container.ContainerMetaData;
import com.qualara.utilities.container.Entry;
import com.qualara.utilities.container.ZipContainerStream;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A zip container read from a stream (see ZipContainerStream): the stream is marked at the start
 * and rewound for every read, so a stream without mark support is wrapped in a
 * BufferedInputStream. Each entry read is buffered in memory; getData then returns a fresh stream
 * on every call.
 * <p>
 * Closing the container closes the stream. Over a ByteArrayInputStream (as the containers of
 * {@link ZipContainerService} are) the container can be opened again after close.
 */
public class ZipInputStreamReadContainer implements ReadableContainer {

    private final ZipContainerStream stream;
    private boolean opened;

    public ZipInputStreamReadContainer(InputStream in) {
        this(new ZipContainerStream(markable(in)));
    }

    /**
     * For subclasses that read through a ZipContainerStream subclass (e.g. to supplement entry
     * attributes).
     */
    protected ZipInputStreamReadContainer(ZipContainerStream stream) {
        this.stream = stream;
    }

    /**
     * @return in itself when it supports mark/reset, else in wrapped in a BufferedInputStream
     */
    protected static InputStream markable(InputStream in) {
        if (in == null)
            throw new IllegalArgumentException("container stream is null"); //$NON-NLS-1$
        return in.markSupported() ? in : new BufferedInputStream(in);
    }

    @Override
    public synchronized void open() {
        stream.open();
        opened = true;
    }

    @Override
    public synchronized void close() {
        opened = false;
        stream.close();
    }

    private void ensureOpen() {
        if (!opened)
            open();
    }

    @Override
    public synchronized String getName() {
        ensureOpen();
        return stream.getName();
    }

    @Override
    public synchronized Set<String> getEntriesSet() {
        ensureOpen();
        return Collections.unmodifiableSet(new LinkedHashSet<String>(stream.getEntriesSet()));
    }

    @Override
    public synchronized ContainerReadEntry getEntry(String name) {
        return toReadEntry(stream.getContainerEntry(name));
    }

    @Override
    public synchronized ContainerReadEntry getEntryByMimeType(String mimeType) {
        ensureOpen();
        return toReadEntry(stream.getContainerEntryByMimeType(mimeType));
    }

    /**
     * @return the container attributes; an empty set when the container has no ".meta" entry
     */
    @Override
    public synchronized MetaData getMetaData() {
        ensureOpen();
        ContainerMetaData metaData = stream.getMetaData();
        return metaData == null ? new MetaData() : MetaData.of(metaData);
    }

    /**
     * Returns the underlying stream rewound to the start of the container. Closing the returned
     * stream does not close the container's stream (the container does that on close), and the
     * next call or read of this container rewinds it again.
     */
    @Override
    public synchronized InputStream asInputStream() {
        return new FilterInputStream(stream.asInputStream()) {
            @Override
            public void close() {
                // The container owns the stream and closes it in its own close().
            }
        };
    }

    private static ContainerReadEntry toReadEntry(final Entry.ReadEntry entry) {
        if (entry == null)
            return null;
        return new ContainerReadEntry(entry.getName(), MetaData.of(entry.getMetaData())) {
            @Override
            public InputStream getData() {
                return entry.getData();
            }
        };
    }
}
