/*
 * Holds a PMML cluster matrix: its kind, its row and column counts, the default values for
 * diagonal and off-diagonal cells, and its cell values, either as one Array or as a list of row
 * Arrays. Every member is a plain field with a getter and setter, so nothing checks that the
 * sizes, the kind and the arrays agree.
 */
package com.qualara.ac.output.xmldata.pmml.cluster;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.common.Array;

import java.util.List;

@Copyright
public class Matrix {

    public enum KindType {
        diagonal, symmetric, any;
    }

    private KindType kind = KindType.any; // diagonal, symmetric, any(default)
    private int nbRows;
    private int nbCols;
    private double diagDefault;
    private double offDiagDefault;
    /**
     * Holds the values given as one array, next to arrayList, which holds them row by row; either
     * may be set or left null on its own.
     */
    private Array array;
    private List<Array> arrayList;

    public KindType getKind() {
        return kind;
    }

    public void setKind(KindType kind) {
        this.kind = kind;
    }

    public int getNbRows() {
        return nbRows;
    }

    public void setNbRows(int nbRows) {
        this.nbRows = nbRows;
    }

    public int getNbCols() {
        return nbCols;
    }

    public void setNbCols(int nbCols) {
        this.nbCols = nbCols;
    }

    public double getDiagDefault() {
        return diagDefault;
    }

    public void setDiagDefault(double diagDefault) {
        this.diagDefault = diagDefault;
    }

    public double getOffDiagDefault() {
        return offDiagDefault;
    }

    public void setOffDiagDefault(double offDiagDefault) {
        this.offDiagDefault = offDiagDefault;
    }

    public Array getArray() {
        return array;
    }

    public void setArray(Array array) {
        this.array = array;
    }


    /**
     * The rows of the matrix, one Array each.
     */
    public List<Array> getArrayList() {
        return arrayList;
    }

    public void setArrayList(List<Array> arrayList) {
        this.arrayList = arrayList;
    }
}
