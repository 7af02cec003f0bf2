package com.qualara.datarecord;

import java.nio.ByteBuffer;

/**
 * Helpers over whole records.
 */
public final class RecordUtils {

    private RecordUtils() {
    }

    /**
     * Encodes all field values of the record into one string key. Two records give the same key
     * exactly when they have the same number of fields and their values are pairwise equal in the
     * sense of DataVal.equals (same type, same value; a null of one type differs from a null of
     * another, and an IntVal 1 differs from a RealVal 1.0). Each value is written as its type code
     * and a length-prefixed text, so no separator inside a value can make two keys collide.
     */
    public static String fastEncodeRecordKey(Record record) {
        StringBuilder sb = new StringBuilder(16 * (record.getNumFields() + 1));
        int n = record.getNumFields();
        sb.append(n).append('#');
        for (int i = 0; i < n; i++)
            encodeValue(record.getField(i), sb);
        return sb.toString();
    }

    private static void encodeValue(DataVal v, StringBuilder sb) {
        if (v == null) {
            sb.append("_;");
            return;
        }
        DataVal.DataType dt = v.getDataType();
        sb.append(dt.toInt());
        if (dt.isNullType()) {
            sb.append(';');
            return;
        }
        String text;
        switch (dt) {
        case INT:
            text = Long.toString(((IntVal) v).getVal());
            break;
        case REAL:
        case DATE:
        case TIME:
        case TIMESTAMP:
            // The raw bits, as RealVal.equals compares them: 0.0 and -0.0 stay apart.
            text = Long.toHexString(Double.doubleToLongBits(((RealVal) v).getVal()));
            break;
        case STRING:
            text = ((StringVal) v).getVal();
            break;
        case LIST: {
            ListVal list = (ListVal) v;
            StringBuilder inner = new StringBuilder();
            inner.append(list.size()).append('#');
            for (DataVal e : list)
                encodeValue(e, inner);
            text = inner.toString();
            break;
        }
        case OPAQUE: {
            ByteBuffer buf = ((OpaqueVal) v).getVal().duplicate();
            StringBuilder hex = new StringBuilder(buf.remaining() * 2);
            while (buf.hasRemaining()) {
                int b = buf.get() & 0xff;
                hex.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            text = hex.toString();
            break;
        }
        default:
            text = String.valueOf(v.getUnderlyingValue());
            break;
        }
        sb.append(':').append(text.length()).append(':').append(text);
    }
}
