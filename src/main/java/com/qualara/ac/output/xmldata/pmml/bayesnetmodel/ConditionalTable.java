/*
 * Describes one table: a field name, a parent count, a names header and a list of row entries, all
 * held by reference and null until set.
 */
package com.qualara.ac.output.xmldata.pmml.bayesnetmodel;

import java.util.List;

public class ConditionalTable {
    private String fieldName;
    /**
     * The count is stored as given; nothing here compares it with the header or the row sizes.
     */
    private Integer parentsNumber;
    private names names;
    private List<row> rowList;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public Integer getParentsNumber() {
        return parentsNumber;
    }

    public void setParentsNumber(Integer parentsNumber) {
        this.parentsNumber = parentsNumber;
    }

    public com.qualara.ac.output.xmldata.pmml.bayesnetmodel.names getNames() {
        return names;
    }

    public void setNames(com.qualara.ac.output.xmldata.pmml.bayesnetmodel.names names) {
        this.names = names;
    }

    public List<row> getRowList() {
        return rowList;
    }

    /**
     * The list is kept by reference, so the caller's later additions appear here.
     */
    public void setRowList(List<row> rowList) {
        this.rowList = rowList;
    }
}
