package com.qualara.mapreduce.binaries;

import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.datarecord.RecordBinary;
import com.qualara.mapreduce.Binary;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The key of a map output record on its way to the reducers: the values of its group (the
 * sorting fields, or the record's own key), the values it is ordered on within its group, and
 * where the map stage produced it (task and position). Keys compare, hash and so partition by
 * their group alone (a descending field reversed; nulls first), so a group never spans two
 * reducers; the reducer puts the records of a group in order (compareOrder).
 */
public class SortKeyBinary implements Binary {

    private static final long serialVersionUID = 1L;

    private DataVal[] group;
    private boolean[] groupDesc;
    private DataVal[] order;
    private boolean[] orderDesc;
    private int part;
    private long seq;
    private String recordKey;

    public SortKeyBinary() {
    }

    public SortKeyBinary(DataVal[] group, boolean[] groupDesc, DataVal[] order, boolean[] orderDesc, int part, long seq,
            String recordKey) {
        this.group = group;
        this.groupDesc = groupDesc;
        this.order = order;
        this.orderDesc = orderDesc;
        this.part = part;
        this.seq = seq;
        this.recordKey = recordKey;
    }

    /**
     * The key of the record when the map output is keyed records, else null.
     */
    public String getRecordKey() {
        return recordKey;
    }

    @Override
    public int compareTo(Binary o) {
        return compareRows(group, ((SortKeyBinary) o).group, groupDesc);
    }

    /**
     * Orders two keys of one group: by their order values, then by where they were produced.
     */
    public int compareOrder(SortKeyBinary o) {
        int c = compareRows(order, o.order, orderDesc);
        if (c == 0)
            c = Integer.compare(part, o.part);
        return c != 0 ? c : Long.compare(seq, o.seq);
    }

    private static int compareRows(DataVal[] a, DataVal[] b, boolean[] desc) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            boolean aNull = a[i] == null || a[i].isNull(), bNull = b[i] == null || b[i].isNull();
            int c = aNull || bNull ? (aNull == bNull ? 0 : aNull ? -1 : 1) : Integer.signum(a[i].compareTo(b[i]));
            if (c != 0)
                return desc[i] ? -c : c;
        }
        return Integer.compare(a.length, b.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SortKeyBinary && compareTo((SortKeyBinary) o) == 0;
    }

    /**
     * The hash the in-process executor partitions groups by.
     */
    @Override
    public int hashCode() {
        if (recordKey != null)
            return recordKey.hashCode();
        int h = 17;
        for (DataVal v : group)
            h = 31 * h + (v == null || v.isNull() ? 0 : v.hashCode());
        return h;
    }

    @Override
    public void writeFields(DataOutput out) throws IOException {
        writeRow(group, groupDesc, out);
        writeRow(order, orderDesc, out);
        out.writeInt(part);
        out.writeLong(seq);
        out.writeBoolean(recordKey != null);
        if (recordKey != null)
            out.writeUTF(recordKey);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        Record g = RecordBinary.read(in);
        groupDesc = readFlags(in, g.getNumFields());
        Record o = RecordBinary.read(in);
        orderDesc = readFlags(in, o.getNumFields());
        group = values(g);
        order = values(o);
        part = in.readInt();
        seq = in.readLong();
        recordKey = in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeRow(final DataVal[] values, boolean[] desc, DataOutput out) throws IOException {
        RecordBinary.write(new Record() {
            public DataVal getField(int pos) {
                return values[pos];
            }

            public int getNumFields() {
                return values.length;
            }
        }, out);
        for (boolean d : desc)
            out.writeBoolean(d);
    }

    private static boolean[] readFlags(DataInput in, int n) throws IOException {
        boolean[] flags = new boolean[n];
        for (int i = 0; i < n; i++)
            flags[i] = in.readBoolean();
        return flags;
    }

    private static DataVal[] values(Record r) {
        DataVal[] v = new DataVal[r.getNumFields()];
        for (int i = 0; i < v.length; i++)
            v[i] = r.getField(i);
        return v;
    }
}
