/*
 * Uses the same names-plus-rows layout as ConditionalTable, without the field name or parent
 * count; both parts stay null until set.
 */
package com.qualara.ac.output.xmldata.pmml.bayesnetmodel;

import java.util.List;

public class LinkSource {
    private names names;
    private List<row> rowList;

    public com.qualara.ac.output.xmldata.pmml.bayesnetmodel.names getNames() {
        return names;
    }

    public void setNames(com.qualara.ac.output.xmldata.pmml.bayesnetmodel.names names) {
        this.names = names;
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter this object.
     */
    public List<row> getRowList() {
        return rowList;
    }

    public void setRowList(List<row> rowList) {
        this.rowList = rowList;
    }

}
