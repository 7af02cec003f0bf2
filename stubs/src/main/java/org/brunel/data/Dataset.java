/*
 * Stand-in for the Brunel visualisation data library (org.brunel.data), the maker's and not
 * served. Written from what this program calls: named columns of values.
 */
package org.brunel.data;

/**
 * Columns of equal length, read row by row.
 */
public class Dataset {
    public final Field[] fields;

    private Dataset(Field[] fields) {
        this.fields = fields.clone();
    }

    public static Dataset make(Field[] fields) {
        return new Dataset(fields);
    }

    /**
     * The length of the shortest column.
     */
    public int rowCount() {
        int rows = fields.length == 0 ? 0 : Integer.MAX_VALUE;
        for (Field field : fields)
            rows = Math.min(rows, field.rowCount());
        return rows;
    }
}
