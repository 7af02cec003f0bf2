package com.qualara.math.matrix;

/**
 * The common view of every matrix: its dimensions and element access by (row, column), both
 * counted from 0.
 */
public interface BaseMatrix {

    /** @return the number of rows */
    int getNRows();

    /** @return the number of columns */
    int getNCols();

    /** @return the element at (iRow, iCol) */
    double getElem(int iRow, int iCol);

    /**
     * Sets the element at (iRow, iCol). Structured matrices (diagonal, symmetric, scale
     * matrices) store only what their structure allows.
     */
    void setElem(int iRow, int iCol, double value);
}
