/*
 * Presents a symmetric matrix backed by two stores of the same matrix type. The wrapped original
 * answers positions with i > j. A second matrix answers every position with i <= j. The
 * constructor fills that second matrix once, storing the mirrored object of each non-null entry
 * the original's iterator yields. After that, set writes only the store that owns the position, so
 * a change on one side is not reflected on the other.
 */
package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.Tuple3;

public class MirroredSymMatrix<T extends Mirrorable> implements DESymMatrix<T>
{
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }

    protected DESymMatrix<T> orgSymMatrix = null; // original symmetric matrix
    protected DESymMatrix<T> mirrSymMatrix = null; // mirrored symmetric matrix

    public MirroredSymMatrix(DESymMatrix<T> symMatrix)
    {
        orgSymMatrix = symMatrix;
        // The mirror is created with the source's matrix type and dimension so both stores accept
        // the same index range.
        mirrSymMatrix = DEMatrixFactory.createSymMatrix(symMatrix.getMatrixType());
        mirrSymMatrix.init(symMatrix.getDim());
        for (Tuple3<Integer, Integer, T> tup3 : symMatrix)
        {
            // Null entries are skipped, which leaves those positions unset in the mirror and
            // avoids calling getMirroredObject on null.
            if (tup3.third != null)
            {
                // The cast is unchecked, so a mirrored object of another type only fails later,
                // when a caller uses it as T.
                T mirrObj = (T)tup3.third.getMirroredObject();
                mirrSymMatrix.set(tup3.first, tup3.second, mirrObj);
            }
        }
    }
    
    @Override
    public MatrixType getMatrixType()
    {
        return orgSymMatrix.getMatrixType();
    }
    
    @Override
    public DEMatrixElementIterator<T> iterator()
    {
        // Since iteration is rejected, this view cannot itself be passed to the MirroredSymMatrix
        // constructor.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public int getDim()
    {
        return orgSymMatrix.getDim();
    }

    @Override
    public void init(int dim)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear()
    {
        // Clears both stores, so the original matrix given to the constructor is emptied as well.
        orgSymMatrix.clear();
        mirrSymMatrix.clear();               
    }

    @Override
    public void set(int i, int j, T value)
    {
        // Only strict lower-triangle positions reach the original. For example, set(3, 1, v)
        // writes the original, while set(1, 3, v) and set(2, 2, v) write the mirror.
        if(i > j)
        {
            orgSymMatrix.set(i, j, value);
        }
        else
        {
            mirrSymMatrix.set(i, j, value);
        }
    }

    @Override
    public T get(int i, int j)
    {
        if(i > j)
        {
            return orgSymMatrix.get(i, j);
        }
        else
        {
           return mirrSymMatrix.get(i, j);
        }
    }
    
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Both stores feed the hash, matching equals, which compares both of them.
        result = prime * result + ((mirrSymMatrix == null) ? 0 : mirrSymMatrix.hashCode());
        result = prime * result + ((orgSymMatrix == null) ? 0 : orgSymMatrix.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        MirroredSymMatrix other = (MirroredSymMatrix)obj;
        if (mirrSymMatrix == null)
        {
            if (other.mirrSymMatrix != null)
                return false;
        } else if (!mirrSymMatrix.equals(other.mirrSymMatrix))
            return false;
        if (orgSymMatrix == null)
        {
            if (other.orgSymMatrix != null)
                return false;
        } else if (!orgSymMatrix.equals(other.orgSymMatrix))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        return "MirroredSymMatrix [orgSymMatrix=" + orgSymMatrix + ", mirrSymMatrix=" + mirrSymMatrix + "]";
    }    
}
