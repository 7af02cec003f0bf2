package com.qualara.ac.descriptives.base;

import com.qualara.ac.acbase.Tuple3;

/**
 * An element iterator for dense symmetric matrix. The iterator traverses the
 * strictly lower triangle (row index greater than column index) row by row.
 *
 * @param <T>
 *            The element's type of the matrix
 */
class DenseSymMatrixElementIterator<T> implements DEMatrixElementIterator<T>
{
    /**
     * One tuple is reused and returned by every call to next. Callers must copy any values they
     * need after the following call.
     */
    private Tuple3<Integer, Integer, T> tuple3 = new Tuple3<Integer, Integer, T>(null, null, null);

    // lower triangle index
    private int i = 1;
    private int j = 0;

    private int dim = 0; // matrix dimension

    private DEMatrix<T> innerMatrix;

    public DenseSymMatrixElementIterator(DESymMatrix<T> innerMatrix)
    {
        this.innerMatrix = innerMatrix;

        i = 1;
        j = 0;

        dim = innerMatrix.getDim();
    }

    @Override
    public boolean hasNext()
    {
        // A dimension of 0 or 1 yields nothing. With dim = 3 the order is (1,0), (2,0), (2,1):
        // dim*(dim-1)/2 = 3 elements.
        return i < dim && j < i;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Tuple3<Integer, Integer, T> next()
    {
        tuple3.first = i;
        tuple3.second = j;
        tuple3.third = innerMatrix.get(i, j);

        // shift to next index pair
        if (j == i - 1)
        {
            ++i;
            j = 0;
        } else
        {
            ++j;
        }

        return tuple3;
    }

    /**
     * Resets the position only. dim stays as read in the constructor.
     */
    @Override
    public void rewind()
    {
        i = 1;
        j = 0;
    }
}
