package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.analyticframework.api.container.MetaData;
import com.qualara.analyticframework.api.container.ReadableContainer;
import com.qualara.analyticframework.api.container.WritableContainer;
import com.qualara.utilities.container.ContainerMetaData;
import com.qualara.utilities.container.exceptions.ContainerException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;

/**
 * A zip container written to a file. open creates the file (and its missing parent folders),
 * replacing an existing one; close writes the container attributes - the given metaData plus
 * "name" set to the container name - as the ".meta" entry. asReadableContainer returns a
 * {@link ZipReadContainer} over the file.
 */
public class ZipWriteContainer implements WritableContainer {

    private final String name;
    private final String path;
    private final MetaData metaData;

    private ZipContainerWriter writer;

    /**
     * @param name the container name, stored as its "name" attribute (when null the "name" of
     *        metaData, if any, is kept)
     * @param path the file to write
     * @param metaData further container attributes (may be null)
     */
    public ZipWriteContainer(String name, String path, MetaData metaData) {
        this.name = name;
        this.path = path;
        this.metaData = metaData;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return the attributes written to ".meta" on close
     */
    public MetaData getMetaData() {
        return containerAttributes(name, metaData);
    }

    /**
     * Opening an open container does nothing.
     */
    @Override
    public synchronized void open() {
        if (writer != null && !writer.isFinished())
            return;
        try {
            File file = new File(path);
            File parent = file.getAbsoluteFile().getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
                throw new IOException("Cannot create folder " + parent); //$NON-NLS-1$
            writer = new ZipContainerWriter(new BufferedOutputStream(new FileOutputStream(file)));
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_CREATE_CONTAINER, path, e);
        }
    }

    @Override
    public synchronized OutputStream createEntry(ContainerEntry entry) {
        if (writer == null)
            throw new ContainerException(ContainerException.Reason.INVALID_STATE, "container " + name //$NON-NLS-1$
                    + " is not open"); //$NON-NLS-1$
        return writer.createEntry(entry);
    }

    /**
     * Closing a container that was never opened or is already closed does nothing.
     */
    @Override
    public synchronized void close() {
        if (writer != null)
            writer.finish(getMetaData());
    }

    @Override
    public ReadableContainer asReadableContainer() {
        return new ZipReadContainer(path);
    }

    @Override
    public String toString() {
        return "ZipWriteContainer[" + name + ", " + path + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * The attributes of a container: metaData with "name" set to name (when name is not null).
     */
    static MetaData containerAttributes(String name, MetaData metaData) {
        if (name == null)
            return metaData == null ? new MetaData() : metaData;
        return new MetaData(new ContainerMetaData(metaData,
                new ContainerMetaData(Collections.singletonMap(ContainerMetaData.NAME, name))));
    }
}
