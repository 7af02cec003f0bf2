package com.qualara.ac.acmetadata.record;

import com.qualara.math.MissingValue;

/**
 * Listwise deletion: a record is accepted only when none of the given positions holds a missing
 * (NaN) value. Encoders turn missing and invalid values into NaN, so this drops every record with
 * a missing or invalid value in a used variable.
 */
public class ListWiseRecordFilter implements RecordFilter {

    /** Positions in the encoded record that must not be missing. */
    protected final int[] indexes;

    /**
     * @param indexes
     *            positions in the encoded record that must all hold a value; the array is copied
     */
    public ListWiseRecordFilter(int[] indexes) {
        this.indexes = indexes != null ? indexes.clone() : new int[0];
    }

    @Override
    public boolean accept(double[] record) {
        for (int i = 0; i < indexes.length; i++) {
            if (MissingValue.isMissing(record[indexes[i]])) {
                return false;
            }
        }
        return true;
    }
}
