/*
 * Stand-in for the Brunel visualisation data library (org.brunel.data), the maker's and not
 * served. Written from what this program calls: named columns of values.
 */
package org.brunel.data;

/**
 * Columns read row by row; a column shorter than the others leaves its last cells empty.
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
     * The length of the longest column.
     */
    public int rowCount() {
        int rows = 0;
        for (Field field : fields)
            rows = Math.max(rows, field.rowCount());
        return rows;
    }
}
