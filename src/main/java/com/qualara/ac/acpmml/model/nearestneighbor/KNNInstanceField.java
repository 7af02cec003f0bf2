package com.qualara.ac.acpmml.model.nearestneighbor;

/**
 * A PMML InstanceField: a field of the training instances and the column of the inline table
 * that holds it (the field name when no column is given).
 */
public class KNNInstanceField {

    private String field;
    private String column;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    /**
     * @return the column, or the field name when no column was given
     */
    public String getColumn() {
        return column != null ? column : field;
    }

    public void setColumn(String column) {
        this.column = column;
    }
}
