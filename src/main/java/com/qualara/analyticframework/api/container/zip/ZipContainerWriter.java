package com.qualara.analyticframework.api.container.zip;

import com.qualara.analyticframework.api.container.ContainerEntry;
import com.qualara.utilities.container.ContainerMetaData;
import com.qualara.utilities.container.exceptions.ContainerException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the zip container format over an output stream: one zip entry per container entry with
 * the entry attributes (ContainerMetaData binary block) as the zip extra field, and at the end a
 * ".meta" entry whose content is the container attributes in the same binary form. This is the
 * format ZipContainerStream and the Zip*ReadContainer classes read.
 * <p>
 * Every finished entry is flushed to the target, so a reader that scans the bytes written so far
 * sees all finished entries even before the container is closed.
 */
class ZipContainerWriter {

    private final OutputStream target;
    private final ZipOutputStream zip;
    private final Set<String> names = new HashSet<String>();
    private EntryOutputStream current;
    private boolean finished;

    ZipContainerWriter(OutputStream target) {
        this.target = target;
        this.zip = new ZipOutputStream(target);
    }

    /**
     * Ends the current entry, if any, and starts a new one.
     */
    synchronized OutputStream createEntry(ContainerEntry entry) {
        if (finished)
            throw new ContainerException(ContainerException.Reason.INVALID_STATE, "container is closed"); //$NON-NLS-1$
        if (entry == null || entry.getName() == null || entry.getName().isEmpty())
            throw new ContainerException(ContainerException.Reason.CANNOT_CREATE_ENTRY, "entry without a name"); //$NON-NLS-1$
        String name = entry.getName();
        if (ContainerMetaData.META_ENTRY_NAME.equals(name))
            throw new ContainerException(ContainerException.Reason.CANNOT_CREATE_ENTRY,
                    "the entry name " + name + " is reserved for the container attributes"); //$NON-NLS-1$ //$NON-NLS-2$
        if (names.contains(name))
            throw new ContainerException(ContainerException.Reason.CANNOT_CREATE_ENTRY,
                    "duplicate entry " + name); //$NON-NLS-1$
        endCurrentEntry();
        try {
            ZipEntry zipEntry = new ZipEntry(name);
            ContainerMetaData attrs = entry.getMetaData();
            if (attrs != null && !attrs.isEmpty())
                zipEntry.setExtra(attrs.toBinary());
            zip.putNextEntry(zipEntry);
            names.add(name);
            current = new EntryOutputStream();
            return current;
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_CREATE_ENTRY, name, e);
        }
    }

    /**
     * Ends the current entry, writes the ".meta" entry and closes the zip and the target stream.
     * Calling it again does nothing.
     */
    synchronized void finish(ContainerMetaData containerAttributes) {
        if (finished)
            return;
        try {
            endCurrentEntry();
            zip.putNextEntry(new ZipEntry(ContainerMetaData.META_ENTRY_NAME));
            zip.write((containerAttributes == null ? new ContainerMetaData() : containerAttributes).toBinary());
            zip.closeEntry();
            zip.finish();
            finished = true;
            zip.close();
        } catch (ContainerException e) {
            finished = true;
            closeQuietly();
            throw e;
        } catch (IOException e) {
            finished = true;
            closeQuietly();
            throw new ContainerException(ContainerException.Reason.CANNOT_CLOSE_CONTAINER, e);
        }
    }

    /**
     * Closes the target without finishing the zip, e.g. after a failure.
     */
    synchronized void abort() {
        finished = true;
        closeQuietly();
    }

    boolean isFinished() {
        return finished;
    }

    private void closeQuietly() {
        try {
            zip.close();
        } catch (IOException e) {
            try {
                target.close();
            } catch (IOException ignored) {
                // nothing more to release
            }
        }
    }

    private void endCurrentEntry() {
        if (current != null && !current.closed) {
            current.closed = true;
            try {
                zip.closeEntry();
                zip.flush();
                target.flush();
            } catch (IOException e) {
                throw new ContainerException(ContainerException.Reason.CANNOT_WRITE_ENTRY, e);
            }
        }
        current = null;
    }

    /**
     * The stream an entry's content is written to; closing it ends the entry only.
     */
    private final class EntryOutputStream extends OutputStream {
        private boolean closed;

        private void check() throws IOException {
            if (closed)
                throw new IOException("Container entry stream is closed"); //$NON-NLS-1$
        }

        @Override
        public void write(int b) throws IOException {
            synchronized (ZipContainerWriter.this) {
                check();
                zip.write(b);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            synchronized (ZipContainerWriter.this) {
                check();
                zip.write(b, off, len);
            }
        }

        @Override
        public void flush() throws IOException {
            synchronized (ZipContainerWriter.this) {
                if (!closed)
                    zip.flush();
            }
        }

        @Override
        public void close() throws IOException {
            synchronized (ZipContainerWriter.this) {
                if (closed)
                    return;
                if (current == this) {
                    try {
                        endCurrentEntry();
                    } catch (ContainerException e) {
                        throw new IOException(e.getMessage(), e.getCause());
                    }
                } else {
                    closed = true;
                }
            }
        }
    }
}
