package com.qualara.ac.acpmml.model.discriminantmodel;

import com.qualara.math.MissingValue;

/**
 * Dense row-major matrix with a scratch buffer the same shape as the data, which mul and transpose
 * fill and then swap in. No operation checks dimensions: each one takes its loop bounds from this
 * object's fNRow and fNCol, so callers must size every operand to match.
 */
public class DMatrix {

	/* number of rows in the matrix */
	private int fNRow;
	
	/* number of columns in the matrix */
	private int fNCol;
	
	/* abstracted 2-d matrix of doubles */
	private double fDMatrix[][];

	/* internal temporary scratch space matrix */ 
	private double fTempMatrix[][];
	
	/* machine epsilon for doubles */
	private static final double DEPS  = 2.22045e-16;
	
	
	/**
	 * Constructs a new DMatrix with 0 rows and 0 columns.
	 */
	public DMatrix () {
		// Both arrays stay null here, so element operations cannot be used until storage is
		// assigned through operator or setSize.
		fNRow = 0;
		fNCol = 0;
	}
	
	/**
	 * Constructs a new DMatrix with the specified size.
	 * @param nRow The number of rows in the matrix.
	 * @param nCol The number of columns in the  matrix.
	 */
	public DMatrix (int nRow, int nCol) {
		fNRow = nRow;
		fNCol = nCol;
		fDMatrix = new double [nRow][nCol];
		fTempMatrix = new double[nRow][nCol];
		for (int i = 0; i < nRow; i++) {
			for (int j = 0; j < nCol; j++) {
				fDMatrix[i][j] = 0.0;
				fTempMatrix[i][j] = 0.0;
			}
		}
	}


	/**
	 * Constructs a new DMatrix from a one dimensional array.
	 * <p>
	 * A DMatrix with a single row is constructed with the specified
	 * array elements to be the columns of the DMatrix.
	 * @param nCol The number of columns in the  DMatrix.
	 * @param vec The vector of values to place in the matrix.
	 */
	public DMatrix(int nCol, double[] vec) {
		fNCol = nCol;
		fNRow = 1;
		fDMatrix = new double[fNRow][nCol];
		fTempMatrix = new double[fNRow][nCol];
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < nCol; j++) {
				fDMatrix[i][j] = 0.0;
				fTempMatrix[i][j] = 0.0;
			}
		}
		set(vec);
	}
	
	/**
	 * Constructs a new DMatrix from a two dimensional array.
	 * @param nRow The number of rows in the matrix.
	 * @param nCol The number of columns in the  matrix.
	 * @param matrix The 2-dimensional matrix of elements to place 
	 * into the new DMatrix.
	 */
	public DMatrix(int nRow, int nCol, double[][] matrix){
		fNRow = nRow;
		fNCol = nCol;
		fDMatrix = new double[nRow][nCol];
		fTempMatrix = new double[nRow][nCol];
		for (int i = 0; i < nRow; i++) {
			for (int j = 0; j < nCol; j++) {
				fDMatrix[i][j] = 0.0;
				fTempMatrix[i][j] = 0.0;
			}
		}
		set(matrix);
	}
	

	/**
	 * Constructs a new DMatrix from an existing DMatrix.
	 * @param source The source DMatrix.
	 */
	public DMatrix(DMatrix source) {
		fNRow = source.fNRow;
		fNCol = source.fNCol;
		// No scratch buffer is allocated for the copy. It supports element access and
		// copySubMatrix, which is all det uses it for, but not mul or transpose.
		fDMatrix = new double[fNRow][fNCol];
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				fDMatrix[i][j] = 0.0;
			}
		}
		set(source);
	}
	
	/**
	 * A shallow copy for a DMatrix.
	 * @param p The parameter of DMatrix to copy.
	 * @return A DMatrix that is the copy of the source.
	 */
	public DMatrix operator(DMatrix p){
		// This shares p's arrays rather than copying them, so later writes through either object
		// are seen by both. Assigning an object to itself returns early.
		if(this == p) return this;
		
		fNRow 		= p.fNRow;
		fNCol 		= p.fNCol;
		fDMatrix	= p.fDMatrix;
		fTempMatrix = p.fTempMatrix;
		
		return this;
	}

	/**
	 * computes the addition of this DMatrix and a specified DMatrix.
	 * <p>
	 * The result is stored in this DMatrix.
	 * @param m1     DMatrix
	 */
	public void add(DMatrix m1) {
		// The shape comes from this object. m1 must have at least as many rows and columns.
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				fDMatrix[i][j] += m1.fDMatrix[i][j];
			}
		}
	}
	
	/**
	 * computes the addition of two specified DMatrix.
	 * <p>
	 * The result is stored in this DMatrix.
	 * @param m1	DMatrix
	 * @param m2	DMatrix
	 */
	public void add(DMatrix m1, DMatrix m2){
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				fDMatrix[i][j] = m1.fDMatrix[i][j] + m2.fDMatrix[i][j];
			}
		}
	}

	/** 
	 *  computes the subtraction of this DMatrix with a specified DMatrix.
	 * <p>
	 * The result is stored in this DMatrix.
	 * @param	m1	DMatrix
	 */
	public void sub( DMatrix m1 ) {
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				fDMatrix[i][j] -= m1.fDMatrix[i][j];
			}
		}
	}
	

	/** 
	 *  computes the subtraction of two specified DMatrix.
	 * <p>
	 * The result is stored in this DMatrix.
	 * @param m1	DMatrix
	 * @param m2	DMatrix
	 */
	public void sub( DMatrix m1, DMatrix m2 ) {
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				fDMatrix[i][j] = m1.fDMatrix[i][j] - m2.fDMatrix[i][j];
			}
		}
	}

	
	/** 
	 * negates this DMatrix in place.
	 */
	public void negate() {
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				fDMatrix[i][j] = -fDMatrix[i][j];
			}
		}
	}
	
	/** 
	 * stores the negated version of the specified DMatrix
	 * in this DMatrix.
	 * @param m1    DMatrix to negate
	 */
	public void negate(DMatrix m1 ) {
		set(m1);
		negate();
	}
	
	
	/** 
	 * computes the product of this DMatrix multiplied with specified DMatrix.
	 * <p>
	 * The result is stored in this DMatrix.
	 * @param m1    DMatrix
	 */
	public void mul( DMatrix m1 ) {
		mul( this, m1 );
	}
	
	
	/** 
	 * computes the product of specified DMatrix's multiplied with another specified
	 * DMatrix.
	 * <p>
	 * The result is stored in this DMatrix.
	 * @param m1	DMatrix
	 * @param m2    DMatrix
	 */
	public void mul( DMatrix m1, DMatrix m2 ) {
		
		double t1, t2, current;
	
		// The result takes this object's shape, and k runs over m1's columns. Because results go
		// to the scratch buffer first, m1 or m2 may be this object. That is what makes mul(m1)
		// work in place, provided m1 is square with fNCol rows.
		for ( int i = 0; i < fNRow; i++ ) {
			for ( int j = 0; j < fNCol; j++ ) {
				current =  0.0;
				for ( int k = 0; k < m1.fNCol; k++ ) {	  
					t1 = m1.fDMatrix[i][k];
					t2 = m2.fDMatrix[k][j];
					current += t1 * t2;
				}
				fTempMatrix[i][j] = current;
			}
		}
		// swap buffers so the scratch space never aliases the result
		double result[][] = fTempMatrix;
		fTempMatrix = fDMatrix;
		fDMatrix = result;
	}
	
	/** 
	 * computes the transpose of the product of m2 and m1,
	 * i.e. m1 transposed multiplied with m2 transposed.
	 * <p>
	 * The result is stored in this DMatrix.
	 * @param m1    DMatrix
	 * @param m2    DMatrix
	 */
	public void mulTransposeBoth( DMatrix m1, DMatrix m2 ) {
		
		// This object must already be sized as the product m2·m1. The transpose then swaps the
		// stored row and column counts.
		mul(m2,m1);
		transpose();
		
	}
	
	/** 
	 * computes the product of m1 multiplied with m2 transposed.
	 * <p>
	 * The result is stored in this DMatrix.
	 * @param m1	DMatrix
	 * @param m2    DMatrix
	 */
	public void mulTransposeRight( DMatrix m1, DMatrix m2 ) {
		
		double t1, t2, current;
	
		// Results are written straight into fDMatrix, so this object must be neither m1 nor m2.
		// Each element is row i of m1 dotted with row j of m2, so a 1×n times 1×n call yields a
		// 1×1 quadratic form.
		for ( int i = 0; i < fNRow; i++ ) {
			for ( int j = 0; j < fNCol; j++ ) {
			  current =  0.0;
			  for ( int k = 0; k < m1.fNCol; k++ ) {	  
				t1 = m1.fDMatrix[i][k];
				t2 = m2.fDMatrix[j][k];
				current += t1 * t2;
			  }
			  fDMatrix[i][j] = current;
			}
		}
	}
	
	
	/** 
	 * multiplies two DMatrix, where the first matrix is transposed
	 * @param m1	DMatrix
	 * @param m2	DMatrix
	 */
	public void mulTransposeLeft( DMatrix m1, DMatrix m2 ) {
		
		double t1, t2, current;
	
		// Results are written straight into fDMatrix, so this object must not be an operand. k
		// runs over m1's rows.
		for ( int i = 0; i < fNRow; i++ ) {
			for ( int j = 0; j < fNCol; j++ ) {
				current =  0.0;
				for ( int k = 0; k < m1.fNRow; k++ ) {	  
				    t1 = m1.fDMatrix[k][i];
					t2 = m2.fDMatrix[k][j];
					current += t1 * t2;
				}
				fDMatrix[i][j] = current;
			}
		}
	}
	
	
	/** 
	 *  transposes the elements in a DMatrix
	 */
	public void transpose() {
		if ( fNRow != fNCol ) fTempMatrix = new double[fNCol][fNRow];
		for ( int i = 0; i < fNRow; i++ ) {
			for ( int j = 0; j < fNCol; j++ ) {
				fTempMatrix[j][i] = fDMatrix[i][j];	
			}
		}
		// swap buffers so the scratch space never aliases the result
		double result[][] = fTempMatrix;
		fTempMatrix = fDMatrix;
		fDMatrix = result;
		int temp = fNRow;
		fNRow = fNCol;
		fNCol = temp;
		if ( fNRow != fNCol ) fTempMatrix = new double[fNRow][fNCol];
	}
	
	
	/** 
	 *  transposes the elements of another DMatrix and
	 *  assigns them to this DMatrix
	 * @param m1	DMatrix
	 */
	public void transpose( DMatrix m1 ) {
		set(m1);
		transpose();
	}
	
	
	/** 
	 *  sets this DMatrix to an identity DMatrix
	 *  of the appropiate size, [ x ]n
	 *  , where x is defined as 1, and all other
	 *  values are defined as 0.
	 */
	public void setIdentity() {
		setZero();
		// For a non-square matrix, only the leading min(rows, cols) diagonal is set. For example,
		// a 2×3 matrix becomes [1 0 0; 0 1 0].
		int min  =  fNRow;
		if ( fNRow > fNCol ) min = fNCol;	       
		for  ( int i = 0; i < min; i++ ) {
			fDMatrix[i][i] = 1.0;
		}
	}
	
	/**
	 *  sets elements of this DMatrix to zero
	 */
	public void setZero() {
		for ( int i = 0; i < fNRow; i++ ) {
			for ( int j = 0; j < fNCol; j++ ) {
				fDMatrix[i][j] = 0.0;
			}
		}
	}
	
	
	/** 
	 *  replaces this DMatrix with the identity DMatrix
	 *  minus this DMatrix.
	 */
	public void identityMinus() {
		// Negating first and then adding 1 on the leading diagonal gives I - A. Off-diagonal cells
		// end up as -a.
		negate();
		int min  =  fNRow;
		if ( fNRow > fNCol ) { 
			min = fNCol;
		}
		for  ( int i = 0; i < min; i++ ) {
			fDMatrix[i][i] += 1.0;
		}   
	}
	
	 
	/**
	 *  copies a defined submatrix into another matrix.
	 * @param row_low	integer
	 * @param col_low	integer
	 * @param row_size  integer
	 * @param col_size  integer
	 * @param row_start integer
	 * @param col_start integer
	 * @param target    DMatrix
	 */
	public void copySubMatrix(  int row_low,
							  int col_low, 
							  int row_size, 
							  int col_size,
							  int row_start,
							  int col_start,
							  DMatrix target
							 ) {

		// Copies a row_size×col_size block from (row_low, col_low) in this matrix to (row_start,
		// col_start) in the target. No bounds are checked.
		for ( int i = 0; i < row_size; i++ ) {
			for ( int j = 0; j < col_size; j++ ) {
				target.fDMatrix[i + row_start][j + col_start] =  fDMatrix[i + row_low][j + col_low];
			}
		}
	
	}
	 
	/**
	 *  resizes the DMatrix to nRow by nCol.
	 *  
	 *  reassigns fDMatrix and initializes all new elements
	 *  to 0.0
	 * @param nRow	integer
	 * @param nCol	integer
	 */
	public void setSize( int nRow, int nCol ) {
	    
		int oldnRow = fNRow;
		int oldnCol = fNCol;
		
		fNRow = nRow;
		fNCol = nCol;
		
		double oldMatrix[][] = fDMatrix;
		int min  = nCol;
      
		// min is the number of columns carried over from the old storage.
		if ( nCol > oldnCol ) min = oldnCol;
      
		// When the column count is unchanged and rows do not grow, the old array is kept. Rows
		// past nRow remain in memory and are hidden only by fNRow.
		if ( oldnCol==nCol && nRow <= oldnRow ) return;
      
		fDMatrix = new double[nRow][nCol];
		fTempMatrix = new double[nRow][nCol];
		
		// The fresh array is zeroed so that cells outside the copied block read 0.0.
		setZero();
		
		for ( int i = 0; i < oldnRow && i < nRow; i++ ) {
			for ( int j = 0; j < min; j++ ) {
				fDMatrix[i][j] = oldMatrix[i][j];
			}
		}
	}
	
	
	/** 
	 *   Sets the first row of this DMatrix from an array.
	 *   
	 *  @param  vec     array of DMatrix elements.
	 */
	public void set(double vec[]) {
		// Only row 0 is written. vec must hold at least fNCol values.
		for (int i = 0; i < fNCol; i++) {
			fDMatrix[0][i] = vec[i];
		}
	}
	
	
	/** 
	 *  sets this DMatrix from a two dimension array,
	 *  where the values are stored in row ascending order.
	 * @param  matrix		matrix of DMatrix elements in row ascending order.
	 */
	public void set(double[][] matrix) {
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				fDMatrix[i][j] = matrix[i][j];
			}
		}
	}
	
	
	/** 
	 *  Sets this DMatrix from another DMatrix.
	 * @param  m1     	source DMatrix
	 */
	public void set(DMatrix m1) {	  
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				fDMatrix[i][j] = m1.fDMatrix[i][j];
			}
		}
	}
	
	
	/** 
	 *  Gets the rows of the DMatrix
	 *  @return The number of rows in the DMatrix.
	 */
	public int getNumRow() {
		return fNRow;
	}
	
	
	/** 
	 * Gets the columns of the DMatrix
	 *  @return The number of columns in the DMatrix.
	 */
	public int getNumCol() {
		return fNCol;
	}
	
	
	/** 
	 * Gets specified element of the referenced DMatrix.
	 * @param  row      The row of the element to get.
	 * @param  column   The column of the element to get.
	 * @return The value of the row and column of the DMatrix. 
	 */
	public double getElement(int row, int column) {
		return fDMatrix[row][column];
	}

	
	/** 
	 * Sets the specified element of the DMatrix.
	 * @param  row      The row of the element to set.
	 * @param  column   The column of the element to set.
	 * @param	value	The value to set the row and column of the DMatrix.
	 */
	public void setElement(int row, int column, double value) {
		fDMatrix[row][column] = value;
	}

	
	/** 
	 * Gets a row of a DMatrix, given the
	 * specified row number. 
	 * @param row       row to get
	 * @param oneRow    a row of the DMatrix
	 */
	public void getRow(int row, double[] oneRow) {
		// The caller supplies an array of at least fNCol entries.
		for (int c = 0; c < fNCol; c++) {
			oneRow[c] = fDMatrix[row][c];
		}
	}
	
	
	/** 
	 * Gets a column of the DMatrix, given the
	 * specified column number. 
	 * @param col		column number to get
	 * @param oneCol	a column of the DMatrix
	 */
	public void getColumn(int col, double[] oneCol) {
		// The caller supplies an array of at least fNRow entries.
		for (int i = 0; i < fNRow; i++) {
			oneCol[i] = fDMatrix[i][col];
		}
	}
	
	
	/** 
	 *  Copies this DMatrix into another DMatrix.
	 *  @param  m1	DMatrix
	 */
	public void get(DMatrix m1) {	  
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				m1.fDMatrix[i][j] = fDMatrix[i][j];
			}
		}
	}
	
	
	/** 
	 * returns true if 2 matrices are equal and false otherwise
	 * @param m1	DMatrix
	 * @return	true if 2 matrices are equal and false otherwise
	 */
	public boolean isEquals(DMatrix m1) {
		if (m1.fNRow != fNRow)return false;
		if (m1.fNCol != fNCol)return false;
		for (int i = 0; i < fNRow; i++) {
			for (int j = 0; j < fNCol; j++) {
				// Comparison is exact. A NaN cell never equals anything, so a matrix holding NaN
				// is not equal to itself.
				if (fDMatrix[i][j] != m1.fDMatrix[i][j]) return false;
			}
		}
		return true;
	}
	
	
	/**
	 * Returns the sum of the non-missing diagonal elements
	 * of the referenced matrix.
	 * Computes the trace of the referenced matrix.
	 * @return The trace of the matrix.
	 */
	public double trace() {
		int min = fNRow;
		if (min > fNCol) min = fNCol;
		// Starting from NaN, the first diagonal term that passes the missing check replaces the
		// running value instead of being added to it. If no term passes, or the matrix is empty,
		// NaN is returned.
		double trace = Double.NaN;
		for (int i = 0; i < min; i++) {
			double term = fDMatrix[i][i];
			if (!MissingValue.isMissing(term)) {
				if (MissingValue.isMissing(trace)) {
					trace = term;
				} else {
					trace += term;
				}
			}
		}
		return trace;
	}
	
	
	/** 
	 *  sets this DMatrix to an identity DMatrix
	 *  with a scalar multiplied
	 *  of the appropiate size, [ x ]n
	 *  , where x is defined as the scalar, and all other
	 *  values are defined as 0.
	 *  @param scalar double
	 */
	public void setScale(double scalar) {
		setZero();
		int min  =  fNRow;
		if ( fNRow > fNCol ) min = fNCol;	       
		for  ( int i = 0; i < min; i++ ) {
			fDMatrix[i][i] = scalar;
		}
	}
	
	
	/** 
	 *  sets the ith element of the diagonal to the given value
	 * @param i         index of the diagonal element
	 * @param value     value to be set
	 */
	public void setDiag(int i, double value) {
		fDMatrix[i][i] = value;
	}

	
	/** 
	 *  interchanges row i and row j
	 * @param i row one
	 * @param j row two
	 */
	public void swapRows(int i, int j) {
		
		double tmp = 0.0;
		for(int k=0; k<fNCol; ++k){
			tmp        = fDMatrix[i][k];
			fDMatrix[i][k]  = fDMatrix[j][k];
			fDMatrix[j][k]   = tmp;
		}
		
	}
	
	
	/** 
	 *  Returns the Diagonal element indexed at i
	 * @param i int
	 * @return	the diagonal element [i,i]
	 */
	public double getDiag(int i){
		return fDMatrix[i][i];
	}
	

	/** 
	 *  Replaces the lower triangle of this symmetric positive definite matrix
	 *  with its Cholesky decomposition, storing reciprocals of the diagonal
	 *  into the diagonal.
	 * 
	 *  Returns false as soon as a non-positive pivot is found; otherwise returns
	 *  whether the ratio of the smallest to the largest pivot exceeds DEPS.
	 * @return bool
	 */
	public boolean   symdet(){
		int n  =  fNRow;
		double a[][]  = fDMatrix;
		double x, y, z, xs=Double.MAX_VALUE, xl  =  -xs;
		int i, j, k;                                                                                                  // loop variables
		
		// Root-free factorisation A = L·D·Lᵀ. Inputs are read from the upper triangle a[j][i],
		// which is never written. Afterwards the strict lower triangle holds the unit factor L and
		// the diagonal holds 1/D. For [[4,2],[2,3]] the result is L = [1; 0.5 1] and the diagonal
		// is 1/4, 1/2.
		for (i=0; i<n; i++) for (j=0; j<=i; j++){
			x = a[j][i];
			if (i==j){
				// Row i still holds the unscaled values L[i][k]·d_k. Multiplying by a[k][k] =
				// 1/d_k turns them into L, and x loses their squared contribution.
				for (k=j-1; k>=0; k--){
					y = a[i][k];
					z = y*a[k][k];
					a[i][k] = z;
					x -= y*z;
				};
				// A non-positive pivot stops the factorisation, leaving the matrix partly
				// overwritten.
				if (x<=0) return false;
				if (x>xl) xl = x;
				if (x<xs) xs = x;
				a[i][i] = 1/x;
			}
			else{
				// Row j is already finished as L, and row i still holds unscaled terms. The
				// difference stored here is scaled by 1/d_j once i's diagonal is reached.
				for (k=j-1; k>=0; k--) x -= a[i][k]*a[j][k];
				a[i][j] = x;
			}
		}
		// For n = 0 the ratio is -MAX/MAX = -1, so the result is false. For the 4/2 pivots above
		// it is 0.5, so the result is true.
		return xs/xl>DEPS;
	}
	
	
	/** 
	 * 	Returns the determinant of the DMatrix
	 * 	@return the determinant
	 */
	public double det(){
		// A 1×1 matrix ends the recursion. A 0×0 matrix falls through to the zero-column test and
		// returns 0.
		if (fNRow==1){
			return getElement(0,0);
		}
		else{
			// Elimination works on a copy, so this matrix is left unchanged.
			DMatrix a = new DMatrix(this);                                                                             
			double  a00;                                                                                               
			DMatrix b;                                                                                               
			double  t;                                                                                                 
			int    i, j;                                                                                               
			double  sg = 1;                                                                                            
			// Pivoting uses the first row whose first-column entry is exactly nonzero. Swapping it
			// to the top flips the sign. For [[0,2],[3,4]], rows swap to [[3,4],[0,2]] and the
			// result is -1·3·2 = -6.
			for (i=0; i<fNRow && a.getElement(i,0)==0; i++);                                                           
			if (i==fNRow) return 0;                                                                                     
			if (i>0){                                                                                                  
				for (j=0; j<fNCol; j++){                                                                                
					t = a.getElement(0,j);                                                                              
					a.setElement(0,j,a.getElement(i,j));                                                          
					a.setElement(i,j,t);                                                                            
				};                                                                                                      
				sg  =  -1;                                                                                              
			}
			b = new DMatrix(fNRow-1, fNCol-1);                                                               
			a.copySubMatrix(1, 1, fNRow-1, fNCol-1, 0, 0, b);                                                                  
			a00 = a.getElement(0,0);                                                                                      
			// Each entry of b becomes the Schur complement a_ij - a_i0·a_0j/a00. The determinant
			// is a00 times det(b), recursing on a matrix one smaller each time, and a new matrix
			// is allocated at every level.
			for (i=1; i<fNRow; i++) for (j=1; j<fNRow; j++){                                                            
				t = a.getElement(i,j);                                                                                   
				t -= a.getElement(i,0)/a00*a.getElement(0,j);                                                                  
				b.setElement(i-1,j-1,t);                                                                                   
			};                                                                                                          
			return sg*a00*b.det();                                                                           
		}                                                                                                              
	}
	
	
	/** 
	 *  Solves A*X = B, where A is Symmetric Positive Definite,
	 *  B replaced by X, the solution.  a must already hold the Cholesky
	 *  factorization produced by symdet.
	 * @param a     DMatrix
	 * @param b     DMatrix
	 */
	public void symsol (DMatrix a,	DMatrix b){
		// The order n and the number of right-hand columns are taken from this object, not from a
		// or b. b is overwritten with the solution.
		int n  =  fNRow;
		double A[][] = a.fDMatrix;
		double B[][] = b.fDMatrix;
		double X[][] = b.fDMatrix;
		int i, j, k;
		double y;

		for (j=0; j<fNCol; j++){                                     // loop over column
			// Forward substitution with the unit L, which has no diagonal division.
			for (i=0; i<n; i++){                                       // Ly = b
				y = B[i][j];                                           
				for (k=i-1; k>=0; k--) y -= A[i][k]*X[k][j];           
				X[i][j] = y;                                           
			}
			for (i=n-1; i>=0; i--){                                    // L^t x = y
				// Back substitution applies D⁻¹ through the stored reciprocal a[i][i]. For the 4/2
				// example with b = [2, 1], the forward pass gives y = [2, 0] and the result is x =
				// [0.5, 0].
				y = X[i][j]*A[i][i];                                   
				for (k=i+1; k<n; k++) y -= A[k][i]*X[k][j];            
				X[i][j] = y;                                           
			}
		}
	}
	
	
	/** 
	 *   computes the basic statistics for a DMatrix
	 *   on columns:
	 *    0 min
	 * 	1 max
	 * 	2 mean
	 * 	3 sample standard deviation
	 * 	4 number of non-missing cases
	 * @param  x     DMatrix
	 * @return result of the basic statistics for DMatrix
	 */ 
	public DMatrix basicStats(DMatrix x){
		int   n = x.fNRow;
		double xmin, xmax, xmean, xsd, xn, xd, xi;                                            // vars for each column  
		int i, j;                                                                      // counts of rows, cols     

		// An empty x leaves this matrix unchanged. Otherwise this object needs at least 5 rows and
		// x's column count.
		if (x.fNRow<=0) return this;
		
		double X[][] = x.fDMatrix;
		double S[][] = fDMatrix;                                                                                   
		for (j=0; j<x.fNCol; j++){                                                                           
			xmin = Double.MAX_VALUE;
			xmax = -xmin;                                                                                          
			xmean = xsd = xn = 0;                                                                                  
			for (i=0; i<n; i++){ 
				xi = X[i][j];                                                                                         
				// NaN cells are skipped, so each column counts its own non-missing cases.
				if (!Double.isNaN(xi)){  
					xn++;                                                                                  
					xd = xi - xmean;                                                                               
					xmean += xd/xn;                                                                                
					xsd += (xi-xmean)*xd;                                                                          
					if (xmin>xi) xmin = xi;                                                                          
					if (xmax<xi) xmax = xi;                                                                          
				}                                                                                                  
			}                                                                                                      
			// With no values the mean is NaN, the sd is 0, and min/max remain
			// MAX_VALUE/-MAX_VALUE. With one value the sd stays 0.
			if (xn<1)  xmean = Double.NaN;                                                                  
			else if (xn>1) xsd = Math.sqrt(xsd/(xn-1));                                                                     
			S[0][j] = xmin;                                                                                            
			S[1][j] = xmax;
			S[2][j] = xmean;                                                                                           
			S[3][j] = xsd;                                                                                             
			S[4][j] = xn;                                                                                              
		}
		fDMatrix=S;
		return this;
	}
	
	
	/** 
	 * Computes the Sum of Squares and Cross Products Matrix for the 
	 *  n Columns of DMatrix x.
	 * @param x     DMatrix
	 * @return	the Sum of Squares and Cross Products Matrix
	 */
	public DMatrix sscp(DMatrix x){
		int n  =  x.fNCol;                                                           
		double xtemp;                                                                   
		int i, j, k;                                                                       
		double xmean[] = new double[fNCol];                                                      
			
		// An empty x leaves this matrix unchanged. Products are added to the existing contents, so
		// this object must be zeroed and at least as wide as x beforehand.
		if (x.fNRow<=0) return this;
		double X[][]  =  x.fDMatrix;                            
		double XX[][]  = fDMatrix;
		double sumwf = 0;
		boolean complete;
		for (i=0; i<x.fNRow; i++){                                                          
			complete = true;                                              
			// Listwise deletion: a row with any NaN is left out of every column.
			for (j=0; j<n; j++) if (Double.isNaN(X[i][j])) complete  =  false;           
			if (complete){                                             
				sumwf++;                                                          
				for (j=0; j<n; j++){                     
					xtemp = X[i][j] - xmean[j];                                         
					xmean[j] += xtemp/sumwf;                                            
					// Running mean update of centred cross products, filling only the upper
					// triangle (k ≤ j). For a column holding 1 then 3, it adds 0 and then 2·(3-2)
					// = 2, the sum of squared deviations.
					for (k=0; k<=j; k++) XX[k][j] += xtemp*(X[i][k]-xmean[k]);         
				}                                                                                  
			}                                                                                         
		}
		fDMatrix = XX; 
		return this;
	}
	
	
		
}
