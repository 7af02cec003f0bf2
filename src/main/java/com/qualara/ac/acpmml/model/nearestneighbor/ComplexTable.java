package com.qualara.ac.acpmml.model.nearestneighbor;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of tables of the non-standard nearest neighbor format, in document order.
 */
public class ComplexTable {

    private final List<SimpleTable> tables = new ArrayList<SimpleTable>();

    /**
     * Appends an inner table.
     */
    public void addComplexTable(SimpleTable table) {
        tables.add(table);
    }

    public List<SimpleTable> getTables() {
        return tables;
    }
}
