package com.qualara.ac.acregres.scalematrix;

import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.matrix.RectMatrix;
import com.qualara.math.statistics.MathFun;

/**
 * This matrix supports special scale matrices of the following structure
 * (shown for nTopLeft = 2). It implements RectMatrix interface which is one of common interfaces
 * defined for matrices and this gives uniform access for many routines that support 
 * matrix operations  
 * <p>
 * Typical matrices supported by class are the following:
 * 
 * 1     0    r0   r1   r2   r3                                  
 * 0     1    r0   r1   r2   r3                                  
 * -     -    d0    -    -    -                                  
 * -     -    -    d1    -    -       , 
 * -     -    -    -    d2    -                                        
 * -     -    -    -    -    d3 
 * 
 * where the top left block is the identity, each of the top rows holds the same
 * row vector r in the remaining columns and the bottom right block is diagonal
 */
public class OrdinalScaleMatrix implements RectMatrix 
{

    /* Number of rows and columns */
    private int nRows = 0;
    /**
     * Rows and columns below nTopLeft form the identity block; the bottom-left block is always
     * zero and is not stored.
     */
    private int nTopLeft = 0;
    /**
     * Both arrays have length nRows - nTopLeft; entry j belongs to column (and diagonal row)
     * nTopLeft + j.
     */
    private double[] rowVector = null;
    private double[] diag = null;

    
    /**
     * Creates an empty Matrix.
     */
    public OrdinalScaleMatrix() 
    {
        nRows = 0; nTopLeft = 0;
    }
    
    /**
     * Creates OrdinalScaleMatrix with specified number of 
     * rows and indicate size of top dense block.
     * If number of rows is less than zero then 0 is assigned
     * Similar as number of columns in top block - it can't be less than zero
     * @param nRows rows count in matrix
     * @param nTopLeft size of the top left block
     */
    public OrdinalScaleMatrix(final int nRows, final int nTopLeft) 
    {
        // nTopLeft must not exceed nRows: the arrays below get length nRows - nTopLeft, and a
        // negative length throws NegativeArraySizeException.
        if (nRows >= 0)
        {
          this.nRows = nRows;
        }
        else
        {
          this.nRows = 0;
        }

        if (nTopLeft >= 0)
        {
            this.nTopLeft = nTopLeft;
        }
        else
        {
            this.nTopLeft = 0;
        }
        // Allocated memories
        rowVector = new double[this.nRows - this.nTopLeft];
        diag = new double[this.nRows - this.nTopLeft];
    }

   /**
    * Creates a copy of another OrdinalScaleMatrix object
    * 
    * @param scaleMat a reference to OrdinalScaleMatrix object
    */
    public OrdinalScaleMatrix(final OrdinalScaleMatrix scaleMat) 
    {
        // The arrays are copied, so the copy and the source change independently afterwards.
        this.nRows = scaleMat.nRows;
        this.nTopLeft = scaleMat.nTopLeft;
        // Allocated memories
        rowVector = new double[nRows - nTopLeft];
        diag = new double[nRows - nTopLeft];
        System.arraycopy(scaleMat.rowVector, 0, rowVector, 0, scaleMat.rowVector.length);
        System.arraycopy(scaleMat.diag, 0, diag, 0, scaleMat.diag.length);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.math.matrix.RectMatrix#getElem(int, int)
     */
    @Override
    public double getElem(final int iRow, final int iCol) 
    {
        // Every position outside the identity, the top rows and the diagonal reads as 0, including
        // the whole bottom-left block.
        double value = 0.0;
        
        if (iRow < nTopLeft) 
        {
            if (iCol < nTopLeft) 
            { 
                if (iRow == iCol) value = 1.0;
            }
            else
            {
                value = rowVector[iCol - nTopLeft];
            }
        }
        else
        if (iCol >= nTopLeft)
        {
          if (iRow == iCol) value = diag[iCol - nTopLeft];
        }
        return value;
    }

        /**
         * Method getNCols ()
         */
        @Override
		public int getNCols() 
        {
          // The matrix is square, so the column count equals the row count.
          return nRows;
        }  

        /**
         * Method getNRows ()
         */
        @Override
		public int getNRows() 
        {
          return nRows;
        }  

        /**
         * Sets an element of the row vector or of the diagonal; other positions are ignored
         */
        @Override
		public void setElem(final int iRow, final int iCol, final double value) 
        {
          // Writes to the identity block, the bottom-left block or off-diagonal bottom positions
          // are dropped silently, so getElem keeps returning the structural values there.
          if (iRow < nTopLeft)
          {
            if (iCol >= nTopLeft) rowVector[iCol - nTopLeft] = value;
          }
          else
          if (iCol >= nTopLeft)
          {
            if (iRow == iCol) diag[iCol - nTopLeft] = value;
          }
        }

        /**
         * Method computes product of irregular matrix by vector from right.
         * @param inp input vector
         * @return vector which is result of multiplication
         */
        @Override
        public double[] computeRV(double[] inp) 
        {
         double [] ret = null; // Result vector
         // Returns null when inp is shorter than nRows; any extra entries are ignored.
         if (inp.length >= nRows )
           {
             ret = new double[nRows];
             // Every top row shares r, so r times the bottom part of x is computed once. For
             // nTopLeft 2, r = (1, 2), d = (3, 4), x = (1, 1, 1, 1): sum = 3 and the result is (4,
             // 4, 3, 4).
             double sum = MathFun.dDot(nRows - nTopLeft, rowVector, 0, 1, inp, nTopLeft, 1);
             for (int iRow = 0; iRow < nTopLeft; iRow++) ret[iRow] = inp[iRow] + sum;
             for (int iRow = nTopLeft; iRow < nRows; iRow++) 
             {
               ret [iRow] = diag[iRow - nTopLeft] * inp[iRow] ;
             }   
           }
         return ret;
        }
        
        /**
         * Method computes product R * S * R`
         * @param matS symmetric matrix S
         * @return resulting new matrix
         */
        public DenseSymMatrix computeRSRTrans(DenseSymMatrix matS) 
        {
          // Returns null for a size mismatch or an empty matrix.
          if ((matS.getNRows() != nRows) || (nRows == 0)) return null;
          // Actual computations
          DenseSymMatrix rSRTr = new DenseSymMatrix(nRows);
          double part1 = 0.0;
          double[] vecS = matS.getMatrix();
          // Results go into this array, read as the lower triangle packed row by row with row i
          // starting at i*(i+1)/2; this needs getMatrix to give the matrix's own storage.
          double[] vecOut = rSRTr.getMatrix();
          int ind = 0;
          // Compute matS * rowVector in second block
          double[] row = new double[matS.getNRows()];
          // Summarize part 1
          for (int iCol = nTopLeft; iCol < nRows; iCol++)
          {
            matS.getRow(iCol, row);
            // part1 = r' S r over the bottom block; every top-left entry shares it.
            part1 += MathFun.dDot(nRows - nTopLeft, row, nTopLeft, 1, rowVector, 0, 1) * rowVector[iCol - nTopLeft];
          }
          double[] vPart2 = new double[nTopLeft];
          for (int i = 0; i < nTopLeft; i++)
          {
             matS.getRow(i, row);
             // vPart2[i] = row i of S times r over the bottom columns.
             vPart2[i] = MathFun.dDot(nRows - nTopLeft, row, nTopLeft, 1, rowVector, 0, 1);
          }
          // First block
          for (int iRow = 0; iRow < nTopLeft; iRow++)
          {
            // ind steps through 0, 1, 3, 6, ..., the packed start of row iRow.
            ind += iRow;
            for (int iCol = 0; iCol <= iRow; iCol++)
            {
                // Top row i of R is e_i plus r padded with zeros, so the entry is S_ij + (S r)_i +
                // (S r)_j + r' S r.
                vecOut[ind + iCol] = vecS[ind + iCol] + vPart2[iRow] + vPart2[iCol] + part1;
            }
          }
          // Off diagonals from bottom block
          for (int iRow = nTopLeft; iRow < nRows; iRow++)
          {
            matS.getRow(iRow, row);
            double part3 = 0.0;
            for (int iCol = nTopLeft; iCol < nRows; iCol++)
            {
                // part3 = d_a times row a of S times r over the bottom columns; it does not depend
                // on the top column below.
                part3 += row[iCol] * diag[iRow - nTopLeft] * rowVector[iCol - nTopLeft]; 
            }
            ind = ((iRow + 1) * iRow / 2); 
            for (int iCol = 0; iCol < nTopLeft; iCol++)
            {
               vecOut[ind + iCol] = vecS[ind + iCol] * diag[iRow - nTopLeft] + part3; 
            }
          }
          // Diagonals from bottom block
          for (int iRow = nTopLeft; iRow < nRows; iRow++)
          {
               ind = ((iRow + 1) * iRow / 2); 
               for (int iCol = nTopLeft; iCol <= iRow; iCol++)
               {
                 // Bottom rows of R hold only their diagonal entry, giving d_a * S_ab * d_b.
                 vecOut[ind + iCol] = vecS[ind + iCol] * diag[iRow - nTopLeft] * diag[iCol - nTopLeft];
               }
          }
          return rSRTr; 
        }
        
        /**
         * Method is to compute R`*S*R
         * @param matS symmetric matrix S
         * @return resulting new matrix R`*S*R
         */
        public DenseSymMatrix computeRTransSR(DenseSymMatrix matS) 
        {
          if ((matS.getNRows() != nRows) || (nRows == 0)) return null;
          // Actual computations
          DenseSymMatrix rSRTr = new DenseSymMatrix(nRows);
          double[] vecS = matS.getMatrix();
          double[] vecOut = rSRTr.getMatrix();
          // Columns of R below nTopLeft are unit vectors, so the top-left block of R'SR equals
          // that of S: nTopLeft*(nTopLeft+1)/2 packed entries, e.g. 3 for nTopLeft 2.
          int nLen = (1 + nTopLeft) * nTopLeft / 2;
          // Copy top left block
          System.arraycopy(vecS, 0, vecOut, 0, nLen);
          // Sum of the first nTopLeft rows of S
          double[] vPart = new double[nRows];
          double[] row = new double[matS.getNRows()];
          for (int iRow = 0; iRow < nTopLeft; iRow++)
          {
            matS.getRow(iRow, row);
            for (int iCol = 0; iCol < nRows; iCol++)
            {
              // vPart[c] is the sum of S_ic over the top rows i.
              vPart[iCol] += row[iCol];
            }
          }
          // SR & off diagonals
          int ind = 0;
          for (int iRow = nTopLeft; iRow < nRows; iRow++)
          {
             int iPartRow = iRow - nTopLeft;
             ind = ((1 + iRow) * iRow) / 2;
             for (int iCol = 0; iCol < nTopLeft; iCol++)
             {
               // Column a of R is r_a on every top row plus d_a at row a, so (R'S)_aj =
               // r_a*vPart[j] + d_a*S_aj; for j below nTopLeft this is also (R'SR)_aj.
               vecOut[ind + iCol] = (rowVector[iPartRow] * vPart[iCol]) + (diag[iPartRow] * vecS[ind + iCol]);
             }
          }

          for (int iRow = nTopLeft; iRow < nRows; iRow++)
          {
             double partSum = 0;
             double part;
             // Reads back the entries written by the loop above, so the two loops must stay in
             // this order; partSum is the sum of (R'S)_a over the top columns.
             rSRTr.getRow(iRow, row);
             for (int i = 0; i < nTopLeft; i++) partSum += row[i]; 
             int iPartRow = iRow - nTopLeft;
             ind = ((1 + iRow) * iRow) / 2;
             for (int iCol = nTopLeft; iCol <= iRow; iCol++)
             {
               part = (rowVector[iPartRow] * vPart[iCol]) +(diag[iPartRow] * vecS[ind + iCol]);
               // (R'SR)_ab = row a of R'S times column b of R = r_b*partSum + d_b*(R'S)_ab.
               vecOut[ind + iCol] = partSum * rowVector[iCol - nTopLeft] + diag[iCol - nTopLeft] * part;  
             }
          }
          return rSRTr;
        }

        /**
         * Product R`*S; not implemented.
         * @param inpS input matrix S
         * @param outR matrix for the product R`*S
         * @return always false
         */
        public boolean computeRS(DenseSymMatrix inpS, DenseRectMatrix outR) 
        {
          return false; // boolean result
        }
        
        /**
         * Product of this matrix by another one; not implemented.
         * @param inpMatr input matrix
         * @param outMatr result of multiplication
         * @return always false
         */
       public boolean computeMatrixProduct(DenseRectMatrix inpMatr, DenseRectMatrix outMatr) 
        {
         return false;
        }
        
       /**
        * Method computes product of irregular matrix by vector from left.
        * @param inp input vector
        * @return vector which is result of multiplication, or null if input
        *         vector is shorter than the number of rows
        */
        @Override
        public double[] computeVR(double[] inp) 
        {
          double [] ret = null; // Result vector
          // Column j of R at or past nTopLeft holds r_j in every top row plus d_j on the diagonal.
          // With the numbers from computeRV: sum = 2 and the result is (1, 1, 5, 8).
          if (inp.length >= nRows )
            {
              ret = new double[nRows];
              double sum = 0; 
              for (int iRow = 0; iRow < nTopLeft; iRow++) 
              {
                ret[iRow] = inp[iRow];
                sum += inp[iRow];
              }
              for (int iRow = nTopLeft; iRow < nRows; iRow++) 
              {
                int ind = iRow - nTopLeft;
                ret [iRow] = sum * rowVector[ind] + diag[ind]*inp[iRow] ;  
              }                
            }
          return ret;
        }
        
        /**
         * Copying rows is not supported.
         * 
         * @param source a source matrix
         * @param firstRow a start row to copy from
         * @param lastRow an end row to copy to
         * 
         * @return always false
         */
        @Override
        public boolean copyRows(RectMatrix source, int firstRow, int lastRow) 
        {
          return false;
        }

        /**
         * Creating a block diagonal matrix is not supported.
         * 
         * @param blockCount a counter of blocks to create
         * @param outMatrix output block diagonal matrix
         * 
         * @return always false
         */
        @Override
        public boolean createBlockDiagonal(int blockCount, RectMatrix outMatrix) 
        {
          return false;
        }

        /**
         * Extracting columns is not supported.
         * 
         * @param cols column indices
         * @param outMatrix an output matrix
         * 
         * @return always 0
         */
        @Override
        public int extractColumns(int[] cols, RectMatrix outMatrix) 
        {
          return 0;
        }

        /**
         * Extracting rows is not supported.
         * 
         * @param rows row indices
         * @param outMatrix an output matrix
         * 
         * @return always 0
         */
        @Override
        public int extractRows(int[] rows, RectMatrix outMatrix) 
        {
          return 0;
        }

        @Override
        public double[] getRow(int iRow) 
        {
            double [] row = new double[nRows];
            // An out-of-range row gives a zero row rather than an exception.
            if ((iRow < 0) || (iRow >= nRows)) return row;
            if (iRow < nTopLeft)
            {
              row[iRow] = 1;
              System.arraycopy(rowVector, 0, row, nTopLeft, nRows - nTopLeft);
            }
            else
            {
              row[iRow] = diag[iRow - nTopLeft];
            }
            return row;
        }
    
        /**
         * Both getters return the internal arrays, so writes through them change the matrix.
         */
        public double[] getRowVector()
        {
            return rowVector;
        }
        
        public double[] getDiagonal()
        {
            return diag;
        }
        
        /*
         * (non-Javadoc)
         * 
         * @see com.qualara.math.matrix.RectMatrix#isRowZero(int)
         */
        @Override
		public boolean isRowZero(int row) 
        {
            return  false;
        }
    @Override
    public void resize(int nRows, int nTopLeft) 
    {
      // Existing values are discarded, and the constructor's rule holds: nTopLeft must not exceed
      // nRows.
      if (nRows > 0)
      {
        this.nRows = nRows;
      }
      else
      {
        this.nRows = 0;
      }
      if (nTopLeft > 0)
      {
          this.nTopLeft = nTopLeft;
      }
      else
      {
          this.nTopLeft = 0;
      }
      // Allocated memories
      rowVector = new double[this.nRows - this.nTopLeft];
      diag = new double[this.nRows - this.nTopLeft];
    }

    @Override
    public boolean shiftColumns(int shift, RectMatrix outMatrix) 
    {
        return  false;
    }

}
