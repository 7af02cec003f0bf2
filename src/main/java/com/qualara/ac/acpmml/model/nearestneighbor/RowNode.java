package com.qualara.ac.acpmml.model.nearestneighbor;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a SimpleTable: its values as text, in column order.
 */
public class RowNode {

    private List<String> rowValue = new ArrayList<String>();

    public List<String> getRowValue() {
        return rowValue;
    }

    public void setRowValue(List<String> rowValue) {
        this.rowValue = rowValue;
    }
}
