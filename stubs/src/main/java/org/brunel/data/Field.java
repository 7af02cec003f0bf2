/*
 * Stand-in for the Brunel visualisation data library (org.brunel.data), the maker's and not
 * served. Written from what this program calls: named columns of values.
 */
package org.brunel.data;

/**
 * A named column of values.
 */
public class Field {
    public final String name;
    public final String label;
    private final Object[] values;

    public Field(String name, String label, Object[] values) {
        this.name = name;
        this.label = label;
        this.values = values.clone();
    }

    public int rowCount() {
        return values.length;
    }

    /**
     * The value in the row, or null (an empty cell) past the end of the column.
     */
    public Object value(int row) {
        return row < values.length ? values[row] : null;
    }
}
