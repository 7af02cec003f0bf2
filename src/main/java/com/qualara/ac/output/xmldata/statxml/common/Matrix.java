package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.Arrays;
import java.util.List;

/**
 * A matrix stored row by row in one array, with its row labels in the RowLabels array.
 */
@Copyright
public class Matrix {
    private String description;
    private Integer rows;
    private Integer cols;
    private Array array;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(Integer rows) {
        this.rows = rows;
    }

    public Integer getCols() {
        return cols;
    }

    public void setCols(Integer cols) {
        this.cols = cols;
    }

    public Array getArray() {
        return array;
    }

    public void setArray(Array array) {
        this.array = array;
    }

    private Array rowLabels;

    /**
     * The row labels, or null when the matrix has none.
     */
    public List<String> getRowLabels() {
        if (rowLabels == null || rowLabels.getArrayContent() == null)
            return null;
        return Arrays.asList(rowLabels.asStringArray());
    }

    @Path(xpath = "RowLabels")
    public void setRowLabels(Array rowLabels) {
        this.rowLabels = rowLabels;
    }
}
