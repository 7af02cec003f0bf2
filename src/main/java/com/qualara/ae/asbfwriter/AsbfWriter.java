package com.qualara.ae.asbfwriter;

import com.qualara.ae.iodatadef.writer.Writer;
import com.qualara.datamodel.DataModel;
import com.qualara.datamodel.Field;
import com.qualara.datamodel.Fields;
import com.qualara.datamodel.Storage;
import com.qualara.datamodel.Structure;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DateVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordBinary;
import com.qualara.datarecord.StringVal;
import com.qualara.datarecord.TimeVal;
import com.qualara.datarecord.TimestampVal;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Writes records in ASBF, the program's binary record format, as the asbf parser reads it: the
 * header ("ASBF", version 1.0, the size of the data model block and the block: field count, then
 * per field its type code, for lists the depth and element type code, and its name), then each
 * record as the marker 0xFE followed by eight 0xFF and the record in RecordBinary form.
 * <p>
 * Properties given to {@link #init(OutputStream, DataModel, Properties)}:
 * <ul>
 * <li>"header": "true" (default) to store the data model in the header; with "false" the header
 * says there is none and a reader types the fields by the first record.</li>
 * </ul>
 * Values are written with their own types; a field that is a Java null is written as the null
 * value of its field's storage.
 */
public class AsbfWriter implements Writer {

    /** The name the writer is registered and known by. */
    public static final String NAME = "asbf"; //$NON-NLS-1$

    private static final String PROP_HEADER = "header"; //$NON-NLS-1$

    private static final byte[] MAGIC = { 'A', 'S', 'B', 'F' };
    private static final int VERSION_MAJOR = 1;
    private static final int VERSION_MINOR = 0;
    private static final byte[] RECORD_MARKER = { (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    private DataOutputStream out;
    private Fields fields;
    private long recordCount;

    public AsbfWriter() {
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void init(OutputStream outputStream, DataModel dataModel, Properties props) {
        if (outputStream == null) {
            throw new IllegalArgumentException("AsbfWriter: no output stream"); //$NON-NLS-1$
        }
        if (props == null) {
            props = new Properties();
        }
        fields = dataModel == null ? null : dataModel.getFields();
        if (fields != null && fields.getNumberOfFields() == 0) {
            // A model without fields (a reducer's serialized block) is no model: the header says
            // there is none and the records are typed by the first one.
            fields = null;
        }
        recordCount = 0;
        out = new DataOutputStream(new BufferedOutputStream(outputStream));
        Object header = props.get(PROP_HEADER);
        boolean writeModel = header == null || Boolean.parseBoolean(String.valueOf(header).trim());
        try {
            out.write(MAGIC);
            out.writeByte(VERSION_MAJOR);
            out.writeByte(VERSION_MINOR);
            if (writeModel && fields != null) {
                byte[] block = modelBlock(fields);
                out.writeInt(block.length);
                out.write(block);
            } else {
                out.writeInt(0);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("AsbfWriter: cannot write the header", e); //$NON-NLS-1$
        }
    }

    @Override
    public void write(Record record) {
        if (out == null) {
            throw new IllegalStateException("AsbfWriter: write before init or after close"); //$NON-NLS-1$
        }
        long number = recordCount + 1;
        int n = record.getNumFields();
        if (fields != null && n != fields.getNumberOfFields()) {
            throw new IllegalArgumentException("AsbfWriter: record " + number + " has " + n //$NON-NLS-1$ //$NON-NLS-2$
                    + " fields but the data model has " + fields.getNumberOfFields()); //$NON-NLS-1$
        }
        try {
            out.write(RECORD_MARKER);
            RecordBinary.write(withoutJavaNulls(record), out);
        } catch (IOException e) {
            throw new UncheckedIOException("AsbfWriter: cannot write record " + number, e); //$NON-NLS-1$
        }
        recordCount = number;
    }

    @Override
    public void close() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            throw new UncheckedIOException("AsbfWriter: cannot close the output", e); //$NON-NLS-1$
        } finally {
            out = null;
        }
    }

    // ---------------------------------------------------------------- header

    private static byte[] modelBlock(Fields fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream block = new DataOutputStream(bytes);
        int n = fields.getNumberOfFields();
        block.writeInt(n);
        for (int i = 0; i < n; i++) {
            Field field = fields.getField(i);
            int code = typeOf(field.getStorage()).toInt();
            if (field.getStructure() == Structure.LIST) {
                block.writeByte(DataVal.DataType.LIST.toInt());
                block.writeByte(Math.max(0, Math.min(255, field.getDepth())));
            }
            block.writeByte(code);
            try {
                block.writeUTF(field.getName() == null ? "" : field.getName()); //$NON-NLS-1$
            } catch (UTFDataFormatException e) {
                throw new IllegalArgumentException("AsbfWriter: the name of field " + i //$NON-NLS-1$
                        + " is too long for the ASBF header (at most 65535 bytes)", e); //$NON-NLS-1$
            }
        }
        block.flush();
        return bytes.toByteArray();
    }

    private static DataVal.DataType typeOf(Storage storage) {
        if (storage == null) {
            return DataVal.DataType.OPAQUE;
        }
        switch (storage) {
        case INT:
            return DataVal.DataType.INT;
        case REAL:
            return DataVal.DataType.REAL;
        case STRING:
            return DataVal.DataType.STRING;
        case DATE:
            return DataVal.DataType.DATE;
        case TIME:
            return DataVal.DataType.TIME;
        case TIMESTAMP:
            return DataVal.DataType.TIMESTAMP;
        default:
            return DataVal.DataType.OPAQUE;
        }
    }

    // ---------------------------------------------------------------- records

    /**
     * The record itself, or a copy in which Java nulls are replaced by the null value of their
     * field (RecordBinary cannot write a Java null).
     */
    private Record withoutJavaNulls(Record record) {
        int n = record.getNumFields();
        DataVal[] values = null;
        for (int i = 0; i < n; i++) {
            if (record.getField(i) == null) {
                if (values == null) {
                    values = new DataVal[n];
                    for (int k = 0; k < n; k++) {
                        values[k] = record.getField(k);
                    }
                }
                values[i] = nullOf(i);
            }
        }
        if (values == null) {
            return record;
        }
        final DataVal[] fixed = values;
        return new Record() {
            @Override
            public DataVal getField(int index) {
                return fixed[index];
            }

            @Override
            public int getNumFields() {
                return fixed.length;
            }
        };
    }

    private DataVal nullOf(int index) {
        Field field = fields == null ? null : fields.getField(index);
        if (field == null) {
            return StringVal.makeNull();
        }
        if (field.getStructure() == Structure.LIST) {
            return ListVal.makeNull();
        }
        switch (typeOf(field.getStorage())) {
        case INT:
            return IntVal.makeNull();
        case REAL:
            return RealVal.makeNull();
        case STRING:
            return StringVal.makeNull();
        case DATE:
            return DateVal.makeNull();
        case TIME:
            return TimeVal.makeNull();
        case TIMESTAMP:
            return TimestampVal.makeNull();
        default:
            return OpaqueVal.makeNull();
        }
    }
}
