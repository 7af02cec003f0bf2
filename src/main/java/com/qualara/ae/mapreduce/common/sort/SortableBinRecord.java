package com.qualara.ae.mapreduce.common.sort;

import com.qualara.analyticframework.directorapi.plans.mixins.SortSpec.Direction;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

/**
 * A record seen through a sort key: the fields at the key indexes, each compared in its own
 * direction. Two records compare equal when all their key fields are equal, so a compareTo of 0
 * means "same group". Null values order before every other value (after it for a descending
 * field), and two nulls are equal. The record is read on each comparison, not copied.
 */
public class SortableBinRecord implements Comparable<SortableBinRecord> {

    private final int[] indexes;
    private final Direction[] directions;
    private final Record record;

    /**
     * @param indexes    positions of the key fields in the record, most significant first
     * @param directions direction of each key field (null entries, or a null array, mean ASC)
     * @param record     the record
     */
    public SortableBinRecord(int[] indexes, Direction[] directions, Record record) {
        this.indexes = indexes == null ? new int[0] : indexes;
        this.directions = directions;
        this.record = record;
    }

    /**
     * Compares the key fields in order; the first difference decides. Keys of different lengths
     * compare on their common prefix, then the shorter one first.
     */
    @Override
    public int compareTo(SortableBinRecord other) {
        int n = Math.min(indexes.length, other.indexes.length);
        for (int i = 0; i < n; i++) {
            int c = compareValues(record.getField(indexes[i]), other.record.getField(other.indexes[i]));
            if (c != 0)
                return directions != null && directions.length > i && directions[i] == Direction.DESC ? -c : c;
        }
        return Integer.compare(indexes.length, other.indexes.length);
    }

    private static int compareValues(DataVal a, DataVal b) {
        boolean aNull = a == null || a.isNull();
        boolean bNull = b == null || b.isNull();
        if (aNull || bNull)
            return aNull == bNull ? 0 : (aNull ? -1 : 1);
        if (a.getClass() != b.getClass()) {
            // Values of different types (a mixed column): numbers by value, anything else by text.
            Object x = a.getUnderlyingValue(), y = b.getUnderlyingValue();
            if (x instanceof Number && y instanceof Number)
                return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            return Integer.signum(String.valueOf(x).compareTo(String.valueOf(y)));
        }
        return Integer.signum(a.compareTo(b));
    }
}
