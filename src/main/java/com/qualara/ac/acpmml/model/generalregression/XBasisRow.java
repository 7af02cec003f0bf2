package com.qualara.ac.acpmml.model.generalregression;

/**
 * One row of the X-Basis extension of a contrast matrix: the factor category it is for and the
 * row elements.
 */
public class XBasisRow {

    private String value;
    private String[] rowElments = new String[0];

    /**
     * @return the factor category of the row
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the elements of the row, as written
     */
    public String[] getRowElments() {
        return rowElments;
    }

    public void setRowElments(String[] rowElments) {
        this.rowElments = rowElments != null ? rowElments : new String[0];
    }
}
