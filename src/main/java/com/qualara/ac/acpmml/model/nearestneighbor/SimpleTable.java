package com.qualara.ac.acpmml.model.nearestneighbor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of the non-standard nearest neighbor format: metadata entries, column names and rows
 * of text values.
 */
public class SimpleTable {

    private final Map<String, String> metaData = new LinkedHashMap<String, String>();
    private List<String> names = new ArrayList<String>();
    private final List<RowNode> rowValues = new ArrayList<RowNode>();

    public void setMetaData(String name, String value) {
        metaData.put(name, value);
    }

    public String getMetaData(String name) {
        return metaData.get(name);
    }

    public List<String> getNames() {
        return names;
    }

    public void setNames(List<String> names) {
        this.names = names;
    }

    /**
     * Appends one row.
     */
    public void setRowValues(RowNode row) {
        rowValues.add(row);
    }

    public List<RowNode> getRowValues() {
        return rowValues;
    }
}
