package com.qualara.ae.asbfparser;

import com.qualara.ae.iodatadef.parser.Parser;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Measure;
import com.qualara.datamodel.Role;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordBinary;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.NoSuchElementException;
import java.util.Properties;

/**
 * Parser for ASBF, the program's binary record format (the format the perf harness's ASBFParser
 * and the Spark ASBF input/output formats read and write). All numbers are big-endian
 * (DataInput):
 * <pre>
 * header   'A' 'S' 'B' 'F' 0x01 0x00            magic and version 1.0
 *          int n                                 byte size of the data model block, 0 for none
 *          data model block (n bytes):
 *            int fieldCount
 *            per field: byte typeCode            DataVal.DataType code of the storage
 *                       [byte depth, byte elementTypeCode]   only when typeCode is LIST (7)
 *                       UTF name                 DataOutput.writeUTF
 * records  per record: 0xFE 0xFF 0xFF 0xFF 0xFF 0xFF 0xFF 0xFF 0xFF   record marker
 *                      RecordBinary: int fieldCount, per field a type code byte and the value
 * </pre>
 * Type codes: INT 1, REAL 2, STRING 3, DATE 4, TIME 5, TIMESTAMP 6, LIST 7, OPAQUE 8; a null value
 * carries the negated code and no value bytes.
 * <p>
 * Properties given to {@link #init(InputStream, Properties)}:
 * <ul>
 * <li>"dataModel": a {@link DataModel} used instead of the one in the header</li>
 * <li>"startPos"/"endPos" (Long or numeric text): the byte range of a split. The stream must
 * already be positioned at startPos. A split that does not start at 0 has no header; it begins
 * at the first record marker at or after startPos. A split reads the records whose marker starts
 * before endPos (the last one may extend past endPos).</li>
 * </ul>
 * Without a data model in the header or the properties, the fields are named Field_0, Field_1 ...
 * and typed by the first record. A truncated or damaged input ends with an IllegalArgumentException
 * naming the record and its byte offset.
 */
public class AsbfParser implements Parser {

    private static final String PROP_DATA_MODEL = "dataModel"; //$NON-NLS-1$
    private static final String PROP_START_POS = "startPos"; //$NON-NLS-1$
    private static final String PROP_END_POS = "endPos"; //$NON-NLS-1$

    private static final byte[] MAGIC = { 'A', 'S', 'B', 'F' };
    private static final int VERSION_MAJOR = 1;
    private static final int VERSION_MINOR = 0;
    private static final int MARKER_START = 0xFE;
    private static final int MARKER_FILL = 0xFF;
    private static final int MARKER_FILL_COUNT = 8;

    private CountingInputStream counter;
    private DataInputStream in;
    private long startPos;
    private long endPos;
    private long totalBytes;
    private DataModel dataModel;
    private int expectedFields = -1;

    /** The next record, read ahead by hasNext. */
    private Record pending;
    private boolean finished;
    /** Whether the next record marker still has to be searched for (a split not starting at 0). */
    private boolean resync;
    /** The number of records read so far, for messages. */
    private long recordCount;

    public AsbfParser() {
    }

    @Override
    public void init(InputStream input, Properties props) {
        if (input == null) {
            throw new IllegalArgumentException("AsbfParser: no input stream"); //$NON-NLS-1$
        }
        if (props == null) {
            props = new Properties();
        }
        startPos = longProp(props, PROP_START_POS, 0L);
        endPos = longProp(props, PROP_END_POS, Long.MAX_VALUE);
        if (startPos < 0 || endPos < startPos) {
            throw new IllegalArgumentException("AsbfParser: invalid split " + startPos + ".." + endPos); //$NON-NLS-1$ //$NON-NLS-2$
        }
        totalBytes = endPos != Long.MAX_VALUE ? endPos - startPos : sizeOf(input);
        counter = new CountingInputStream(new BufferedInputStream(input));
        in = new DataInputStream(counter);
        pending = null;
        finished = false;
        recordCount = 0;
        dataModel = null;
        expectedFields = -1;

        Object dm = props.get(PROP_DATA_MODEL);
        if (dm != null && !(dm instanceof DataModel)) {
            throw new IllegalArgumentException("AsbfParser: property \"dataModel\" is a " //$NON-NLS-1$
                    + dm.getClass().getName() + ", not a DataModel"); //$NON-NLS-1$
        }
        DataModel headerModel = null;
        if (startPos == 0) {
            headerModel = readHeader();
            resync = false;
        } else {
            resync = true;
        }
        dataModel = dm != null ? (DataModel) dm : headerModel;
        if (dataModel != null) {
            Fields fields = dataModel.getFields();
            expectedFields = fields == null ? 0 : fields.getNumberOfFields();
        } else if (hasNext()) {
            dataModel = modelOf(pending);
        } else {
            dataModel = new DataModel.Builder().setFields(new Fields.Builder().build()).build();
        }
    }

    @Override
    public DataModel getDataModel() {
        return dataModel;
    }

    @Override
    public boolean hasNext() {
        if (in == null) {
            return false;
        }
        if (pending == null && !finished) {
            pending = readRecord();
            finished = pending == null;
        }
        return pending != null;
    }

    @Override
    public Record next() {
        if (!hasNext()) {
            throw new NoSuchElementException("AsbfParser: no more records"); //$NON-NLS-1$
        }
        Record record = pending;
        pending = null;
        return record;
    }

    @Override
    public float getProgress() {
        if (in == null) {
            return 0f;
        }
        if (finished) {
            return 1f;
        }
        if (totalBytes <= 0) {
            return 0f;
        }
        return (float) Math.min(1.0, (double) counter.count / totalBytes);
    }

    @Override
    public void close() {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                throw new UncheckedIOException("AsbfParser: cannot close the input", e); //$NON-NLS-1$
            } finally {
                finished = true;
                pending = null;
            }
        }
    }

    // ---------------------------------------------------------------- header

    private DataModel readHeader() {
        try {
            for (int i = 0; i < MAGIC.length; i++) {
                int b = in.read();
                if (b < 0 && i == 0) {
                    throw new IllegalArgumentException("AsbfParser: the input is empty, not an ASBF file"); //$NON-NLS-1$
                }
                if (b < 0) {
                    throw truncatedHeader();
                }
                if (b != MAGIC[i]) {
                    throw new IllegalArgumentException("AsbfParser: the input is not an ASBF file (byte offset " + i //$NON-NLS-1$
                            + " is 0x" + Integer.toHexString(b) + ", the header starts with \"ASBF\")"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            int major = in.readUnsignedByte();
            int minor = in.readUnsignedByte();
            if (major != VERSION_MAJOR || minor != VERSION_MINOR) {
                throw new IllegalArgumentException("AsbfParser: unsupported ASBF version " + major + "." + minor //$NON-NLS-1$ //$NON-NLS-2$
                        + " (version " + VERSION_MAJOR + "." + VERSION_MINOR + " is read)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            int size = in.readInt();
            if (size < 0) {
                throw new IllegalArgumentException("AsbfParser: invalid data model size " + size //$NON-NLS-1$
                        + " in the header at byte offset 6"); //$NON-NLS-1$
            }
            if (size == 0) {
                return null;
            }
            // readNBytes reads in chunks, so memory grows only with the bytes actually present.
            byte[] block = in.readNBytes(size);
            if (block.length < size) {
                throw new EOFException();
            }
            try {
                return readDataModel(new DataInputStream(new ByteArrayInputStream(block)));
            } catch (IOException e) {
                throw new IllegalArgumentException("AsbfParser: the data model in the header (bytes 10 to " //$NON-NLS-1$
                        + (10 + size) + ") is damaged: " + e.getMessage(), e); //$NON-NLS-1$
            }
        } catch (EOFException e) {
            throw truncatedHeader();
        } catch (IOException e) {
            throw new UncheckedIOException("AsbfParser: cannot read the header: " + e.getMessage(), e); //$NON-NLS-1$
        }
    }

    private IllegalArgumentException truncatedHeader() {
        return new IllegalArgumentException("AsbfParser: the input ends inside the ASBF header, at byte offset " //$NON-NLS-1$
                + position() + "; the file is truncated"); //$NON-NLS-1$
    }

    private static DataModel readDataModel(DataInputStream block) throws IOException {
        int count = block.readInt();
        if (count < 0) {
            throw new IOException("negative field count " + count); //$NON-NLS-1$
        }
        Fields.Builder fields = new Fields.Builder();
        for (int i = 0; i < count; i++) {
            Field.Builder field = new Field.Builder();
            DataVal.DataType type = typeOf(block.readByte(), i);
            if (type == DataVal.DataType.LIST) {
                field.setStructure(Structure.LIST);
                field.setDepth(block.readUnsignedByte());
                type = typeOf(block.readByte(), i);
            }
            field.setName(block.readUTF());
            Storage storage = storageOf(type);
            field.setStorage(storage);
            field.setMeasure(storage == Storage.STRING ? Measure.DISCRETE : Measure.CONTINUOUS);
            field.setRole(Role.INPUT);
            fields.addField(field.build());
        }
        return new DataModel.Builder().setFields(fields.build()).build();
    }

    private static DataVal.DataType typeOf(byte code, int field) throws IOException {
        try {
            return DataVal.DataType.fromInt(code);
        } catch (IllegalArgumentException e) {
            throw new IOException("field " + field + " has the unknown type code " + code); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static Storage storageOf(DataVal.DataType type) {
        switch (type) {
        case INT:
        case NULL_INT:
            return Storage.INT;
        case REAL:
        case NULL_REAL:
            return Storage.REAL;
        case STRING:
        case NULL_STRING:
            return Storage.STRING;
        case DATE:
        case NULL_DATE:
            return Storage.DATE;
        case TIME:
        case NULL_TIME:
            return Storage.TIME;
        case TIMESTAMP:
        case NULL_TIMESTAMP:
            return Storage.TIMESTAMP;
        default:
            return Storage.UNKNOWN;
        }
    }

    /**
     * A data model for a file without one: Field_0, Field_1 ... typed by the values of the first
     * record.
     */
    private static DataModel modelOf(Record record) {
        Fields.Builder fields = new Fields.Builder();
        for (int i = 0; i < record.getNumFields(); i++) {
            DataVal value = record.getField(i);
            Field.Builder field = new Field.Builder().setName("Field_" + i).setRole(Role.INPUT); //$NON-NLS-1$
            DataVal.DataType type = value == null ? DataVal.DataType.NULL_STRING : value.getDataType();
            if (type == DataVal.DataType.LIST || type == DataVal.DataType.NULL_LIST) {
                field.setStructure(Structure.LIST);
                field.setDepth(depthOf(value));
                type = ((ListVal) value).getPrimitiveType();
            }
            Storage storage = storageOf(type);
            field.setStorage(storage);
            field.setMeasure(storage == Storage.STRING ? Measure.DISCRETE
                    : storage == Storage.UNKNOWN ? Measure.UNKNONWN : Measure.CONTINUOUS);
            fields.addField(field.build());
        }
        return new DataModel.Builder().setFields(fields.build()).build();
    }

    /** The nesting depth of a list value: 0 for a flat list, 1 for a list of lists ... */
    private static int depthOf(DataVal value) {
        int depth = 0;
        DataVal v = value;
        while (v instanceof ListVal && !v.isNull()) {
            DataVal inner = null;
            for (DataVal e : (ListVal) v) {
                if (e instanceof ListVal && !e.isNull()) {
                    inner = e;
                    break;
                }
            }
            if (inner == null) {
                break;
            }
            depth++;
            v = inner;
        }
        return depth;
    }

    // ---------------------------------------------------------------- records

    /**
     * @return the next record of this input (or split), or null at its end
     */
    private Record readRecord() {
        long markerPos;
        try {
            if (resync) {
                resync = false;
                markerPos = findMarker();
                if (markerPos < 0 || markerPos >= endPos) {
                    return null;
                }
            } else {
                markerPos = position();
                if (markerPos >= endPos) {
                    return null;
                }
                int b = in.read();
                if (b < 0) {
                    return null;
                }
                readMarker(b, markerPos);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("AsbfParser: cannot read record " + (recordCount + 1) //$NON-NLS-1$
                    + " at byte offset " + position() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        long number = recordCount + 1;
        Record record;
        try {
            record = RecordBinary.read(in);
        } catch (IOException e) {
            throw recordError(e, number, markerPos);
        } catch (RuntimeException e) {
            throw recordError(e, number, markerPos);
        }
        if (expectedFields >= 0 && record.getNumFields() != expectedFields) {
            throw new IllegalArgumentException("AsbfParser: record " + number + " at byte offset " + markerPos //$NON-NLS-1$ //$NON-NLS-2$
                    + " has " + record.getNumFields() + " fields but the data model has " + expectedFields); //$NON-NLS-1$ //$NON-NLS-2$
        }
        recordCount = number;
        return record;
    }

    /**
     * Checks the rest of a record marker whose first byte was read.
     */
    private void readMarker(int first, long markerPos) throws IOException {
        if (first != MARKER_START) {
            throw damaged(markerPos, first);
        }
        for (int i = 0; i < MARKER_FILL_COUNT; i++) {
            long pos = position();
            int b = in.read();
            if (b < 0) {
                throw new IllegalArgumentException("AsbfParser: the input ends inside the marker of record " //$NON-NLS-1$
                        + (recordCount + 1) + " at byte offset " + markerPos + "; the file is truncated"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (b != MARKER_FILL) {
                throw damaged(pos, b);
            }
        }
    }

    private IllegalArgumentException damaged(long pos, int found) {
        return new IllegalArgumentException("AsbfParser: expected the marker of record " + (recordCount + 1) //$NON-NLS-1$
                + " at byte offset " + pos + " but found 0x" + Integer.toHexString(found) //$NON-NLS-1$ //$NON-NLS-2$
                + "; the file is damaged"); //$NON-NLS-1$
    }

    /**
     * Skips to just after the next record marker (0xFE and eight 0xFF).
     *
     * @return the offset of the marker's first byte, or -1 when the input ends first
     */
    private long findMarker() throws IOException {
        long start = -1;
        int fills = 0;
        while (true) {
            long pos = position();
            int b = in.read();
            if (b < 0) {
                return -1;
            }
            if (b == MARKER_START) {
                start = pos;
                fills = 0;
            } else if (b == MARKER_FILL && start >= 0) {
                if (++fills == MARKER_FILL_COUNT) {
                    return start;
                }
            } else {
                start = -1;
                fills = 0;
            }
        }
    }

    private IllegalArgumentException recordError(Exception e, long number, long markerPos) {
        if (endsEarly(e)) {
            return new IllegalArgumentException("AsbfParser: the input ends inside record " + number //$NON-NLS-1$
                    + ", which starts at byte offset " + markerPos + "; the file is truncated", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return new IllegalArgumentException("AsbfParser: record " + number + " at byte offset " + markerPos //$NON-NLS-1$ //$NON-NLS-2$
                + " cannot be read: " + e.getMessage(), e); //$NON-NLS-1$
    }

    private static boolean endsEarly(Throwable e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof EOFException) {
                return true;
            }
            if (t.getCause() == t) {
                break;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- helpers

    /** The absolute byte offset in the file of the next byte to read. */
    private long position() {
        return startPos + counter.count;
    }

    private static long longProp(Properties props, String key, long def) {
        Object value = props.get(key);
        if (value == null) {
            value = props.getProperty(key);
        }
        if (value == null) {
            return def;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("AsbfParser: property \"" + key + "\" is not a byte offset: " + value); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /** The bytes left in a file stream, else what the stream reports as available; progress only. */
    private static long sizeOf(InputStream input) {
        try {
            if (input instanceof FileInputStream) {
                FileInputStream fin = (FileInputStream) input;
                return fin.getChannel().size() - fin.getChannel().position();
            }
            return input.available();
        } catch (IOException e) {
            return -1;
        }
    }

    /** Counts the bytes handed to the parser, for offsets and the progress. */
    private static final class CountingInputStream extends FilterInputStream {
        long count;

        CountingInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            int b = super.read();
            if (b >= 0) {
                count++;
            }
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int n = super.read(b, off, len);
            if (n > 0) {
                count += n;
            }
            return n;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = super.skip(n);
            count += skipped;
            return skipped;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
