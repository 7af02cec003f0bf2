/*
 * Stand-in for the Brunel visualisation data library (org.brunel.data), the maker's and not
 * served. Written from what this program calls: named columns of values.
 */
package org.brunel.data;

public class Fields {

    private Fields() {
    }

    public static Field makeColumnField(String name, String label, Object[] values) {
        return new Field(name, label, values);
    }
}
