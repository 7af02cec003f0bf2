package com.qualara.utilities.container;

import com.qualara.utilities.container.exceptions.ContainerException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * String attributes of a container or of one container entry, e.g. "name" or "mime-type".
 * Attributes keep the order they were added in; adding a key again replaces its value in place.
 * <p>
 * Binary form (written by {@link #toBinary(DataOutput)}, read by {@link #fromBinary(DataInput)}):
 * the attributes travel as one block laid out like a zip "extra field" block, so the same bytes
 * can be stored as a zip entry's extra field and as the content of a container's ".meta" entry:
 * <ul>
 * <li>2 bytes block id {@link #BLOCK_ID}, little endian (the bytes 'Q','M');</li>
 * <li>2 bytes payload length, little endian;</li>
 * <li>payload: a format version byte (1), an int attribute count, then per attribute the key
 * (DataOutput.writeUTF), a boolean telling whether a value follows, and the value
 * (DataOutput.writeUTF).</li>
 * </ul>
 * When reading, blocks with another id (e.g. the time stamp blocks zip tools add) are skipped.
 */
public class ContainerMetaData implements Serializable {

    private static final long serialVersionUID = 2301938485672094718L;

    /** Name of the entry that holds the container-level metadata inside a zip container. */
    public static final String META_ENTRY_NAME = ".meta"; //$NON-NLS-1$
    /** Attribute holding the container name (container level) or a logical entry name. */
    public static final String NAME = "name"; //$NON-NLS-1$
    /** Attribute holding the MIME type of a container or entry. */
    public static final String MIME_TYPE = "mime-type"; //$NON-NLS-1$

    /** Zip extra-field block id of the attribute block: the bytes 'Q','M' read little endian. */
    public static final int BLOCK_ID = 0x4D51;

    private static final int FORMAT_VERSION = 1;
    private static final int MAX_PAYLOAD = 0xFFFF;

    private final LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();

    public ContainerMetaData() {
    }

    public ContainerMetaData(Map<String, String> attributes) {
        if (attributes != null)
            this.attributes.putAll(attributes);
    }

    /**
     * Merges two attribute sets: all attributes of the first, then those of the second, which
     * win on equal keys. Either may be null.
     */
    public ContainerMetaData(ContainerMetaData first, ContainerMetaData second) {
        if (first != null)
            attributes.putAll(first.attributes);
        if (second != null)
            attributes.putAll(second.attributes);
    }

    /**
     * @return the value of the attribute, or null when it is not set
     */
    public String getAttribute(String key) {
        return attributes.get(key);
    }

    public boolean hasAttribute(String key) {
        return attributes.containsKey(key);
    }

    /**
     * @return the attribute names in insertion order (read only)
     */
    public Set<String> getAttributeNames() {
        return Collections.unmodifiableSet(attributes.keySet());
    }

    /**
     * @return a read-only view of all attributes in insertion order
     */
    public Map<String, String> asMap() {
        return Collections.unmodifiableMap(attributes);
    }

    public int size() {
        return attributes.size();
    }

    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    /**
     * Sets one attribute; for use while an instance is being built (constructors, readers and
     * subclasses). A null key is ignored.
     */
    protected void putAttribute(String key, String value) {
        if (key != null)
            attributes.put(key, value);
    }

    /**
     * Reads attribute blocks until the input ends and adds their attributes to this instance
     * (replacing equal keys). Blocks with another id are skipped.
     *
     * @return this instance
     * @throws ContainerException (CANNOT_READ_METADATA) when the bytes are truncated or malformed
     */
    public ContainerMetaData fromBinary(DataInput in) {
        try {
            while (true) {
                int b0;
                try {
                    b0 = in.readUnsignedByte();
                } catch (EOFException eof) {
                    break;
                }
                int id = b0 | (in.readUnsignedByte() << 8);
                int size = in.readUnsignedByte() | (in.readUnsignedByte() << 8);
                byte[] block = new byte[size];
                in.readFully(block);
                if (id == BLOCK_ID)
                    readPayload(new DataInputStream(new ByteArrayInputStream(block)));
            }
            return this;
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_READ_METADATA, e);
        }
    }

    private void readPayload(DataInputStream in) throws IOException {
        int version = in.readUnsignedByte();
        if (version != FORMAT_VERSION)
            throw new IOException("Unknown container metadata version " + version); //$NON-NLS-1$
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            String value = in.readBoolean() ? in.readUTF() : null;
            attributes.put(key, value);
        }
    }

    /**
     * Writes the attributes as one block (see the class comment).
     *
     * @throws ContainerException (CANNOT_WRITE_METADATA) when the attributes do not fit in a block
     *         (64 KB) or the output fails
     */
    public void toBinary(DataOutput out) {
        try {
            out.write(toBinary());
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_WRITE_METADATA, e);
        }
    }

    /**
     * @return the block of {@link #toBinary(DataOutput)} as bytes, e.g. for ZipEntry.setExtra
     */
    public byte[] toBinary() {
        try {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(payload);
            dos.writeByte(FORMAT_VERSION);
            dos.writeInt(attributes.size());
            for (Map.Entry<String, String> e : attributes.entrySet()) {
                dos.writeUTF(e.getKey());
                dos.writeBoolean(e.getValue() != null);
                if (e.getValue() != null)
                    dos.writeUTF(e.getValue());
            }
            dos.flush();
            int size = payload.size();
            if (size > MAX_PAYLOAD)
                throw new ContainerException(ContainerException.Reason.CANNOT_WRITE_METADATA,
                        "attributes take " + size + " bytes, at most " + MAX_PAYLOAD + " are allowed"); //$NON-NLS-1$ //$NON-NLS-2$
            ByteArrayOutputStream block = new ByteArrayOutputStream(size + 4);
            block.write(BLOCK_ID & 0xFF);
            block.write((BLOCK_ID >>> 8) & 0xFF);
            block.write(size & 0xFF);
            block.write((size >>> 8) & 0xFF);
            payload.writeTo(block);
            return block.toByteArray();
        } catch (IOException e) {
            throw new ContainerException(ContainerException.Reason.CANNOT_WRITE_METADATA, e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof ContainerMetaData))
            return false;
        return attributes.equals(((ContainerMetaData) obj).attributes);
    }

    @Override
    public int hashCode() {
        return attributes.hashCode();
    }

    @Override
    public String toString() {
        return attributes.toString();
    }
}
