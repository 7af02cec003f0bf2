package com.qualara.ac.acpmml.model.nearestneighbor;

import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.List;

/**
 * The training instances of a nearest neighbor model: one row per case, each holding the case's
 * values at the positions of the data dictionary. Case ids are 1-based row positions.
 */
public class KNNInlineTable {

    private final List<DataVal[]> rows = new ArrayList<DataVal[]>();

    /**
     * Appends one row.
     */
    public void setInlineTable(DataVal[] row) {
        rows.add(row);
    }

    /**
     * @return the rows, in document order
     */
    public List<DataVal[]> getInlineTable() {
        return rows;
    }
}
