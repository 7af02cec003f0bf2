package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.VarList;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * The PMML InlineTable of a MapValues expression: rows of input values and one output value.
 */
public class InlineTable {

    private final List<Row> rows = new ArrayList<Row>();

    public void addRow(Row row) {
        rows.add(row);
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * Returns the output value of the first row whose input values all match the record.
     * 
     * @param record the record
     * @param dataDic the variables the row keys are looked up in
     * @return the output value, or null when no row matches
     */
    public DataVal getOutputColumnVal(Record record, VarList dataDic) {
        for (Row row : rows) {
            DataVal val = row.getOutputColumnVal(record, dataDic);
            if (val != null) {
                return val;
            }
        }
        return null;
    }
}
