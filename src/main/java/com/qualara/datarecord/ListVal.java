package com.qualara.datarecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An ordered list of values. The element type is the DataType of the direct elements (LIST for a
 * list of lists) and the primitive type is the type at the bottom of the nesting; for a flat list
 * both are the same. The list given to a constructor is copied, so later changes to it do not
 * show in the value.
 */
public class ListVal extends DataVal implements Iterable<DataVal> {
    private static final long serialVersionUID = 1L;

    private DataType elementType;
    private DataType primitiveType;
    private List<DataVal> vals;

    /**
     * Shared instance returned by every makeNull call, typed NULL_LIST, with no elements.
     */
    private static final ListVal LIST_NULL = new ListVal(DataType.NULL_LIST, DataType.REAL, DataType.REAL,
            Collections.<DataVal>emptyList());

    /**
     * An empty list of REAL elements, to be filled by read.
     */
    public ListVal() {
        this(DataType.LIST, DataType.REAL, DataType.REAL, Collections.<DataVal>emptyList());
    }

    /**
     * A list whose direct elements have the given type. For a LIST element type the primitive type
     * is taken from the first non-null nested list.
     */
    public ListVal(DataType elementType, List<DataVal> vals) {
        this(DataType.LIST, elementType, deriveBaseType(elementType, vals), vals);
    }

    public ListVal(DataType elementType, DataType primitiveType, List<DataVal> vals) {
        this(DataType.LIST, elementType, primitiveType, vals);
    }

    private ListVal(DataType listType, DataType elementType, DataType primitiveType, List<DataVal> vals) {
        super(listType);
        this.elementType = elementType;
        this.primitiveType = primitiveType;
        this.vals = vals == null ? new ArrayList<DataVal>() : new ArrayList<DataVal>(vals);
    }

    private static DataType deriveBaseType(DataType elementType, List<DataVal> vals) {
        if (elementType != DataType.LIST || vals == null)
            return elementType;
        for (DataVal v : vals) {
            if (v instanceof ListVal && !v.isNull())
                return ((ListVal) v).primitiveType;
        }
        return elementType;
    }

    public static ListVal makeNull() {
        return LIST_NULL;
    }

    /**
     * The primitive type at the bottom of the nesting (REAL for a list of lists of reals).
     */
    public DataType getPrimitiveType() {
        return primitiveType;
    }

    public DataVal getElement(int index) {
        return vals.get(index);
    }

    public int size() {
        return vals.size();
    }

    /**
     * Read-only iteration over the elements in order.
     */
    @Override
    public Iterator<DataVal> iterator() {
        return Collections.unmodifiableList(vals).iterator();
    }

    /**
     * A new List holding each element's underlying value (nested lists become nested Lists, null
     * elements become null), or null for a null list.
     */
    @Override
    public Object getUnderlyingValue() {
        if (isNull())
            return null;
        List<Object> result = new ArrayList<Object>(vals.size());
        for (DataVal v : vals)
            result.add(v == null ? null : v.getUnderlyingValue());
        return result;
    }

    /**
     * Reads what write produced: element type code, primitive type code, element count, then each
     * element as a type code byte followed by its value bytes.
     */
    @Override
    public ListVal read(DataInput in) {
        try {
            elementType = DataType.fromInt(in.readByte());
            primitiveType = DataType.fromInt(in.readByte());
            int size = in.readInt();
            if (size < 0)
                throw new IOException("Invalid list size: " + size);
            vals = new ArrayList<DataVal>(Math.min(size, 1024));
            for (int i = 0; i < size; i++)
                vals.add(RecordBinary.readValue(in));
            dataType = DataType.LIST;
        } catch (IOException e) {
            throw new RecordException(e);
        }
        return this;
    }

    /**
     * Null lists write nothing. Every element must be a DataVal (not a Java null).
     */
    @Override
    public void write(DataOutput out) {
        if (isNull())
            return;
        try {
            out.writeByte(elementType.toInt());
            out.writeByte(primitiveType.toInt());
            out.writeInt(vals.size());
            for (DataVal v : vals)
                RecordBinary.writeValue(v, out);
        } catch (IOException e) {
            throw new RecordException(e);
        }
    }

    /**
     * Null first; otherwise element by element (null elements first), and a list that is a prefix
     * of the other comes first. A null argument gives -2, and a non-ListVal argument fails the
     * cast.
     */
    @Override
    public int compareTo(DataVal dv) {
        if (dv == null)
            return -2;
        ListVal o = (ListVal) dv;
        if (o.isNull())
            return isNull() ? 0 : 1;
        if (isNull())
            return -1;
        int n = Math.min(vals.size(), o.vals.size());
        for (int i = 0; i < n; i++) {
            DataVal a = vals.get(i);
            DataVal b = o.vals.get(i);
            int c;
            if (a == null || b == null)
                c = (a == null ? (b == null ? 0 : -1) : 1);
            else if (a.isNull() || b.isNull())
                c = (a.isNull() ? (b.isNull() ? 0 : -1) : 1);
            else
                c = a.compareTo(b);
            if (c != 0)
                return c < 0 ? -1 : 1;
        }
        return vals.size() < o.vals.size() ? -1 : (vals.size() == o.vals.size() ? 0 : 1);
    }

    @Override
    public int hashCode() {
        return 31 * dataType.toInt() + (isNull() ? 0 : vals.hashCode());
    }

    /**
     * Equal when both are null lists, or both hold equal elements in the same order; the declared
     * element types do not matter beyond the elements themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ListVal other = (ListVal) obj;
        if (dataType != other.dataType)
            return false;
        return isNull() || vals.equals(other.vals);
    }

    @Override
    public String toString() {
        return isNull() ? "NULL" : vals.toString();
    }
}
