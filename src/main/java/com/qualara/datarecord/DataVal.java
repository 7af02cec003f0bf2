package com.qualara.datarecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.Serializable;

/**
 * One typed field value of a record. Every concrete value knows its DataType; a null value of a
 * type carries the matching NULL_ type (INT and NULL_INT, ...), so a null still says what it would
 * have been. Values order with nulls first; compareTo with a null argument gives -2.
 */
public abstract class DataVal implements Comparable<DataVal>, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Value types with their stable codes. The codes are written to binary streams as one byte,
     * so they must stay in -128..127 and never change.
     */
    public enum DataType {
        INT(1), REAL(2), STRING(3), DATE(4), TIME(5), TIMESTAMP(6), LIST(7), OPAQUE(8),
        NULL_INT(-1), NULL_REAL(-2), NULL_STRING(-3), NULL_DATE(-4), NULL_TIME(-5),
        NULL_TIMESTAMP(-6), NULL_LIST(-7), NULL_OPAQUE(-8);

        private final int code;

        private DataType(int code) {
            this.code = code;
        }

        /**
         * The stable code of this type; null types have the negated code of their base type.
         */
        public int toInt() {
            return code;
        }

        /**
         * Inverse of toInt. A byte argument widens to the same code. An unknown code throws
         * IllegalArgumentException.
         */
        public static DataType fromInt(int code) {
            for (DataType t : values()) {
                if (t.code == code)
                    return t;
            }
            throw new IllegalArgumentException("Unknown data type code: " + code);
        }

        public boolean isNullType() {
            return code < 0;
        }

        /**
         * True for STRING and NULL_STRING.
         */
        public boolean isString() {
            return this == STRING || this == NULL_STRING;
        }

        /**
         * True for the non-null types held by a RealVal: REAL, DATE, TIME and TIMESTAMP.
         */
        public boolean isRealType() {
            return this == REAL || this == DATE || this == TIME || this == TIMESTAMP;
        }
    }

    protected DataType dataType;

    protected DataVal(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public boolean isNull() {
        return dataType.isNullType();
    }

    /**
     * The plain Java value (Long, Double, String, List, ByteBuffer), or null for a null value.
     */
    public abstract Object getUnderlyingValue();

    /**
     * Reads the value bytes that write produced (without the type byte) into this object and
     * returns it. I/O failures are thrown as RecordException.
     */
    public abstract DataVal read(DataInput in);

    /**
     * Writes the value bytes (without the type byte). Null values write nothing.
     */
    public abstract void write(DataOutput out);

    /**
     * Nulls sort before every non-null value of the same type; a null argument gives -2.
     */
    public abstract int compareTo(DataVal other);
}
