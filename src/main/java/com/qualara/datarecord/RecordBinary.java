package com.qualara.datarecord;

import com.qualara.utilities.i18n.LocMsg;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Binary form of a whole record: an int field count, then for each field its type code as one
 * byte followed by the value bytes that DataVal.write produces (none for null values). The same
 * typed-value form is used for the elements of a ListVal.
 */
public final class RecordBinary {

    private RecordBinary() {
    }

    /**
     * Reads one record written by write. The returned record holds its values in an array.
     */
    public static Record read(DataInput in) throws IOException {
        int numFields = in.readInt();
        if (numFields < 0)
            throw new IOException("Invalid field count: " + numFields);
        final DataVal[] fields = new DataVal[numFields];
        for (int i = 0; i < numFields; i++)
            fields[i] = readValue(in);
        return new ArrayRecord(fields);
    }

    /**
     * Writes the record; a field that is a Java null (not a null DataVal) is a RecordException.
     */
    public static void write(Record record, DataOutput out) throws IOException {
        int numFields = record.getNumFields();
        out.writeInt(numFields);
        for (int i = 0; i < numFields; i++)
            writeValue(record.getField(i), out);
    }

    /**
     * Reads a type code byte and the value that follows it. Null types carry no value bytes and
     * give the shared null instance of their type.
     */
    static DataVal readValue(DataInput in) throws IOException {
        byte code = in.readByte();
        DataVal.DataType dt;
        try {
            dt = DataVal.DataType.fromInt(code);
        } catch (IllegalArgumentException e) {
            throw new RecordException(new LocMsg(DataRecordMessages.UNKNOWN_DATA_TYPE, Integer.valueOf(code)));
        }
        switch (dt) {
        case INT:
            return new IntVal().read(in);
        case NULL_INT:
            return IntVal.makeNull();
        case REAL:
            return new RealVal().read(in);
        case NULL_REAL:
            return RealVal.makeNull();
        case STRING:
            return new StringVal().read(in);
        case NULL_STRING:
            return StringVal.makeNull();
        case DATE:
            return new DateVal().read(in);
        case NULL_DATE:
            return DateVal.makeNull();
        case TIME:
            return new TimeVal().read(in);
        case NULL_TIME:
            return TimeVal.makeNull();
        case TIMESTAMP:
            return new TimestampVal().read(in);
        case NULL_TIMESTAMP:
            return TimestampVal.makeNull();
        case LIST:
            return new ListVal().read(in);
        case NULL_LIST:
            return ListVal.makeNull();
        case OPAQUE:
            return new OpaqueVal().read(in);
        case NULL_OPAQUE:
        default:
            return OpaqueVal.makeNull();
        }
    }

    /**
     * Writes the type code byte and the value bytes.
     */
    static void writeValue(DataVal value, DataOutput out) throws IOException {
        if (value == null)
            throw new RecordException(new LocMsg(DataRecordMessages.NULL_VALUE));
        out.writeByte(value.getDataType().toInt());
        value.write(out);
    }

    /**
     * Record over a fixed array of values, as produced by read.
     */
    private static final class ArrayRecord implements Record {
        private final DataVal[] fields;

        ArrayRecord(DataVal[] fields) {
            this.fields = fields;
        }

        public DataVal getField(int index) {
            return fields[index];
        }

        public int getNumFields() {
            return fields.length;
        }

        @Override
        public String toString() {
            return Arrays.toString(fields);
        }
    }
}
