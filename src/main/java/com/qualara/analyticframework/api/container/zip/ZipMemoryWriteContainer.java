package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.utilities.container.exceptions.ContainerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A zip container written into memory, in the same format as {@link ZipWriteContainer}.
 * asReadableContainer returns a {@link ZipInputStreamReadContainer} over the bytes written so far
 * (the whole container once it is closed); each call takes a new snapshot, and such a readable
 * container can be opened and closed any number of times.
 */
public class ZipMemoryWriteContainer implements WritableContainer {

    private final String name;
    private final MetaData metaData;

    private final Buffer buffer = new Buffer();
    private ZipContainerWriter writer;

    /**
     * @param name the container name, stored as its "name" attribute
     * @param metaData further container attributes (may be null)
     */
    public ZipMemoryWriteContainer(String name, MetaData metaData) {
        this.name = name;
        this.metaData = metaData;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the attributes written to ".meta" on close
     */
    public MetaData getMetaData() {
        return ZipWriteContainer.containerAttributes(name, metaData);
    }

    /**
     * Opening an open container does nothing; opening a closed one starts it over, empty.
     */
    @Override
    public synchronized void open() {
        if (writer != null && !writer.isFinished())
            return;
        buffer.reset();
        writer = new ZipContainerWriter(buffer);
    }

    @Override
    public synchronized OutputStream createEntry(ContainerEntry entry) {
        if (writer == null)
            throw new ContainerException(ContainerException.Reason.INVALID_STATE, "container " + name //$NON-NLS-1$
                    + " is not open"); //$NON-NLS-1$
        return writer.createEntry(entry);
    }

    @Override
    public synchronized void close() {
        if (writer != null)
            writer.finish(getMetaData());
    }

    @Override
    public ReadableContainer asReadableContainer() {
        return new ZipInputStreamReadContainer(buffer.snapshot());
    }

    /**
     * @return the number of bytes written so far
     */
    public int size() {
        return buffer.size();
    }

    @Override
    public String toString() {
        return "ZipMemoryWriteContainer[" + name + ", " + buffer.size() + " bytes]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * A byte buffer whose snapshots share its array: bytes below the snapshot's length are never
     * overwritten by later writes (growing copies into a new array), so no copy is needed.
     */
    private static final class Buffer extends ByteArrayOutputStream {
        Buffer() {
            super(8192);
        }

        @Override
        public synchronized void reset() {
            // A fresh array, so snapshots of the old content stay intact.
            buf = new byte[8192];
            count = 0;
        }

        synchronized InputStream snapshot() {
            return new ByteArrayInputStream(buf, 0, count);
        }
    }
}
