package com.qualara.ac.acregres.scalematrix;

import com.qualara.math.matrix.BaseMatrix;

/**
 * Block diagonal scale matrix of a nominal model: nCat equal blocks, one per non-reference
 * category, each of them a {@link GeneralScaleMatrix} of size nRows / nCat (a dense first row,
 * diagonal below it). The blocks share one first row and one diagonal.
 */
public class NominalScaleMatrix implements BaseMatrix 
{
    /** Number of rows and columns */
    private int nRows = 0;
    /** Size of one block */
    private int nBlock = 0;
    /** The block that every diagonal position repeats */
    private GeneralScaleMatrix block = null;

    /**
     * Creates a NominalScaleMatrix with nRows rows and columns in nCat blocks, all zero.
     * @param nRows rows count in matrix, a multiple of nCat
     * @param nCat number of blocks
     */
    public NominalScaleMatrix(final int nRows, final int nCat) 
    {
        this.nRows = Math.max(nRows, 0);
        this.nBlock = (nCat > 0) ? this.nRows / nCat : this.nRows;
        block = new GeneralScaleMatrix(nBlock);
    }

    @Override
    public double getElem(final int iRow, final int iCol) 
    {
        if (nBlock == 0 || iRow / nBlock != iCol / nBlock) 
        {
            return 0.0;
        }
        return block.getElem(iRow % nBlock, iCol % nBlock);
    }

    /**
     * Sets an element of the blocks' first row or diagonal, for every block at once; positions
     * off the blocks are ignored
     */
    @Override
    public void setElem(final int iRow, final int iCol, final double value) 
    {
        if (nBlock > 0 && iRow / nBlock == iCol / nBlock) 
        {
            block.setElem(iRow % nBlock, iCol % nBlock, value);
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
     * Both getters return the shared internal arrays of the blocks.
     */
    public double[] getFirstRow() 
    {
        return block.getFirstRow();
    }

    public double[] getDiagonal() 
    {
        return block.getDiagonal();
    }
}
