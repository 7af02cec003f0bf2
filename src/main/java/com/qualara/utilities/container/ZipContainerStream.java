/*
 * Reads a zip archive from a stream that must support mark and reset: the constructor marks the
 * start, and every later read resets to that mark and scans the archive again from its first
 * entry. open lists all entry names in archive order and loads the ".meta" entry as container
 * metadata, taking the container name from its "name" attribute. getEntriesSet, getMetaData and
 * getName only return content after open has run. getContainerEntry copies one entry fully into
 * memory, so its data can be read more than once. Only the name is serialized; the stream, entries
 * and metadata are transient.
 */
package com.qualara.utilities.container;

import com.qualara.utilities.container.exceptions.ContainerException;
import com.qualara.utilities.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;

public class ZipContainerStream implements Closeable, Serializable {

    private static final long serialVersionUID = -2686310125980749746L;
    private static final Logger log = Logger.getLogger(ZipContainerStream.class);

    private String name;
    protected transient InputStream inputStream;
    /**
     * Transient fields are not restored on deserialization, and field initializers do not run
     * then, so after deserialization this map is null rather than empty.
     */
    private transient Map<String, ZipEntry> entries = new LinkedHashMap<String, ZipEntry>();
    private transient ContainerMetaData metaData;
    private transient ContainerMetaData extraMetaData;

    public ZipContainerStream(InputStream in) {
        inputStream = in;
        // A read limit of Integer.MAX_VALUE keeps the mark valid however many bytes are read
        // afterwards; a stream without mark support throws at the first reset, which the callers
        // wrap in ContainerException.
        inputStream.mark(Integer.MAX_VALUE);
    }

    @Override
    public void close() {
        // Clearing the entries makes getEntriesSet return an empty set after close.
        IOUtils.close(inputStream);
        metaData = null;
        entries.clear();

    }

    public void open() {
        try {
            // Rewinds to the mark so the listing starts at the first byte of the archive even
            // after earlier reads.
            inputStream.reset();
            ZipInputStream zis = new ZipInputStream(inputStream);
            // A new map, so a second open replaces the earlier listing instead of adding to it.
            entries = new LinkedHashMap<String, ZipEntry>();
            ZipEntry zipEntry = null;
            while ((zipEntry = zis.getNextEntry()) != null) {
                // If two entries share a name, the later ZipEntry replaces the earlier one but
                // keeps the earlier one's position in the order.
                entries.put(zipEntry.getName(), zipEntry);
            }
            // init meta data
            readMetaData();
            // Removed after the metadata has been read, so the entry set holds only content
            // entries.
            entries.remove(".meta"); // $NON-NLS-1$
        } catch (Exception e) {
            // name is still null here unless a previous open read it from the metadata.
            log.error("Fail opening zip container: " + name, e); //$NON-NLS-1$
            throw new ContainerException(ContainerException.Reason.CANNOT_OPEN_CONTAINER, e);
        }
    }

    public String getName() {
        return name;
    }

    public ContainerMetaData getMetaData() {
        return metaData;
    }

    /**
     * Search for an entry by name in the current ZipInputStream being read  
     */
    public Entry.ReadEntry getContainerEntry(final String key) {
        try {
            // Each lookup rescans from the start, so finding an entry costs a pass over every
            // entry before it.
            inputStream.reset();
            ZipInputStream zis = new ZipInputStream(inputStream);
            ZipEntry zipEntry = getZipEntry(zis, key);
            if (zipEntry == null)
                return null;
            ContainerMetaData attrs = new ContainerMetaData();
            // Per-entry attributes are decoded from the entry's extra field; an entry without one
            // gets empty metadata.
            if (zipEntry.getExtra() != null) {
                attrs.fromBinary(new DataInputStream(new ByteArrayInputStream(zipEntry.getExtra())));
            }
            // A hook that lets subclasses add or replace attributes per entry; the base class
            // returns them unchanged.
            attrs = supplementMetaData(key, attrs);
            int read = 0;
            byte[] buffer = new byte[4096];
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ZipInputStream.read returns -1 at the end of the current entry, so this loop copies
            // exactly one entry's bytes into memory.
            while (read > -1) {
                read = zis.read(buffer);
                if (read > -1)
                    baos.write(buffer, 0, read);
            }
            // Each getData call returns a new stream over the same buffered bytes, so the data can
            // be read any number of times.
            return new Entry.ReadEntry(zipEntry.getName(), attrs) {
                @Override
                public InputStream getData() {
                    return new ByteArrayInputStream(baos.toByteArray());
                }
            };
        } catch (Exception e) {
            // Any failure, including a stream that cannot reset, becomes a ContainerException;
            // null is returned only when no entry has the key.
            throw new ContainerException(ContainerException.Reason.CANNOT_READ_ENTRY, e);
        }

    }

    protected ContainerMetaData supplementMetaData(String entryName, ContainerMetaData attrs) {
        return attrs;
    }

    private ZipEntry getZipEntry(ZipInputStream zis, String key) {
        ZipEntry zipEntry = null;
        try {
            ZipEntry ze;
            // Stops at the first matching name and leaves the stream at the start of that entry's
            // data, which the caller reads next.
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.getName().equals(key)) {
                    zipEntry = ze;
                    break;
                }
            }
            return zipEntry;
        } catch (Exception e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_READ_ENTRY, e);
        }
    }

    /**
     * Returns the first entry with the specified mimetype. For this to work all
     * elements in the container must have the mime-type attribute declared.
     */
    public Entry.ReadEntry getContainerEntryByMimeType(String mimeType) {
        // Checks entries in archive order and reads each candidate fully into memory; if open has
        // not run, the set is empty and null is returned.
        for (String entry : getEntriesSet()) {
            Entry.ReadEntry c = getContainerEntry(entry);
            ContainerMetaData metaData = c.getMetaData();
            String mt = metaData.getAttribute("mime-type");
            if (mt != null && mt.equals(mimeType)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Returns the names of all the entries in this container
     */
    public Set<String> getEntriesSet() {
        return entries.keySet();
    }

    /**
     * Returns the shared underlying stream itself, rewound, so closing it also closes this
     * container's stream.
     */
    public InputStream asInputStream() {
        try {
            inputStream.reset();
        } catch (IOException ioEx) {
            throw new ContainerException(ContainerException.Reason.CANNOT_OPEN_CONTAINER, ioEx);
        }
        return inputStream;
    }

    private void readMetaData() {
        Entry.ReadEntry meta = getContainerEntry(".meta"); // $NON-NLS-1$
        // Without a ".meta" entry, metaData and name keep their earlier values, which are null on
        // a new instance.
        if (meta != null) {
            ContainerMetaData readMetaData = new ContainerMetaData();
            readMetaData.fromBinary(new DataInputStream(meta.getData()));
            metaData = new ContainerMetaData(readMetaData, extraMetaData == null ? new ContainerMetaData()
                    : extraMetaData);
            name = metaData.getAttribute("name"); // $NON-NLS-1$
        }
    }

}
