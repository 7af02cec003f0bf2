/*
 * Holds a row index and a column index as a value object. equals and hashCode both use the two
 * fields, so pairs with the same indexes match as map keys or set members. The pair streams itself
 * as two ints: row first, then column.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * <p>
 * A serializable pair of a row index and a column index.
 * </p>
 */
public class IndexPair implements ACSerializable
{
    private static final long serialVersionUID = 2924354718040578855L;
    
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }
    
    // ------------------------------------------------------------------------
    // protected fields
    // ------------------------------------------------------------------------
    protected int rowIdx;  //!< the row index
    protected int colIdx;  //!< the columun index 

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------
    /**
     * Creates an empty index pair.
     */
    public IndexPair()
    {
        // Both indexes default to -1 rather than 0, so an empty pair never equals the pair (0, 0).
        this(-1, -1);
    }

    public IndexPair(int rowIdx, int colIdx)
    {
        this.rowIdx = rowIdx;
        this.colIdx = colIdx;
    }
    
    public int getRowIdx()
    {
        return rowIdx;
    }

    public int getColIdx()
    {
        return colIdx;
    }

    // ------------------------------------------------------------------------
    // public overrided methods from Object
    // ------------------------------------------------------------------------
    @Override
    public int hashCode()
    {
        // Uses the usual 31-multiplier combination. For row 2, column 3: result = 31*1+3 = 34,
        // then 31*34+2 = 1056.
        final int prime = 31;
        int result = 1;
        result = prime * result + colIdx;
        result = prime * result + rowIdx;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Because the exact class is compared, a subclass instance with the same indexes is not
        // equal to an IndexPair.
        if (getClass() != obj.getClass())
            return false;
        IndexPair other = (IndexPair)obj;
        if (colIdx != other.colIdx)
            return false;
        if (rowIdx != other.rowIdx)
            return false;
        return true;
    }
    
    @Override
    public String toString()
    {
        return "IndexPair [rowIdx=" + rowIdx + ", colIdx=" + colIdx + "]";
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException
    {
        // readObject reads the ints in this same order, so each pair takes exactly 8 bytes in the
        // stream.
        dataOutput.writeInt(rowIdx);
        dataOutput.writeInt(colIdx);
    }

    @Override
    public IndexPair readObject(DataInput dataInput) throws IOException
    {
        // Overwrites this instance's fields rather than creating a new pair, and returns it so the
        // call can be chained.
        rowIdx = dataInput.readInt();
        colIdx = dataInput.readInt();
        return this;
    }
}
