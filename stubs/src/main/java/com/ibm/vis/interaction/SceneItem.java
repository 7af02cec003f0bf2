/*
 * Stand-in for the visualisation engine (com.ibm.vis), the maker's and not served. Written from
 * what this program calls.
 */
package com.ibm.vis.interaction;

/**
 * An item of a drawn scene that an interaction hit: its kind (e.g. "element") and the data rows
 * it draws.
 */
public class SceneItem {
    private final String type;
    private final int[] rows;

    public SceneItem(String type, int[] rows) {
        this.type = type;
        this.rows = rows.clone();
    }

    public String getType() {
        return type;
    }

    public int[] getRows() {
        return rows.clone();
    }
}
