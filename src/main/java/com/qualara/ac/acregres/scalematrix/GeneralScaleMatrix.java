package com.qualara.ac.acregres.scalematrix;

import com.qualara.math.matrix.BaseMatrix;

/**
 * Square scale matrix of the structure (shown for n = 4)
 * 
 * f0   f1   f2   f3
 * -    d0   -    -
 * -    -    d1   -
 * -    -    -    d2
 * 
 * where the first row is dense and the rest of the matrix is diagonal. It maps the parameters
 * of a model with an intercept between centered/scaled and original predictors.
 */
public class GeneralScaleMatrix implements BaseMatrix 
{
    /** Number of rows and columns */
    private int nRows = 0;
    /** First row, length nRows */
    private double[] firstRow = null;
    /** Diagonal below the first row: entry i belongs to row and column i + 1 */
    private double[] diag = null;

    /**
     * Creates a GeneralScaleMatrix with nRows rows and columns, all zero.
     * @param nRows rows count in matrix; less than zero gives 0
     */
    public GeneralScaleMatrix(final int nRows) 
    {
        this.nRows = Math.max(nRows, 0);
        firstRow = new double[this.nRows];
        diag = new double[Math.max(this.nRows - 1, 0)];
    }

    @Override
    public double getElem(final int iRow, final int iCol) 
    {
        if (iRow == 0) 
        {
            return firstRow[iCol];
        }
        return (iRow == iCol) ? diag[iRow - 1] : 0.0;
    }

    /**
     * Sets an element of the first row or of the diagonal; other positions are ignored
     */
    @Override
    public void setElem(final int iRow, final int iCol, final double value) 
    {
        if (iRow == 0) 
        {
            firstRow[iCol] = value;
        }
        else if (iRow == iCol) 
        {
            diag[iRow - 1] = value;
        }
    }

    @Override
    public int getNRows() 
    {
        return nRows;
    }

    @Override
    public int getNCols() 
    {
        return nRows;
    }

    /**
     * Both getters return the internal arrays, so writes through them change the matrix.
     */
    public double[] getFirstRow() 
    {
        return firstRow;
    }

    public double[] getDiagonal() 
    {
        return diag;
    }
}
