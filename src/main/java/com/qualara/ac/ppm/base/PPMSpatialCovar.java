package com.qualara.ac.ppm.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.util.EigenValues;
import com.qualara.math.matrix.DenseSymMatrix;

import org.apache.log4j.Logger;

public class PPMSpatialCovar
{
    /* fields: */
    private int nLocations;
    private DenseSymMatrix covarMat; // this is just a reference, we don't want to make a copy
    private DenseSymMatrix corrMat;
    private DenseSymMatrix nResidPairs; // this is just a reference, we don't want to make a copy
    private double tol;

    private DenseSymMatrix matH;
    private DenseSymMatrix matHInv;
    private DenseSymMatrix matHInvTransHInv;
    private boolean transformForH;

    private static final Logger log = Logger.getLogger( PPMSpatialCovar.class );
    
    // constructors:
    public PPMSpatialCovar( int nLocations,
			    DenseSymMatrix nResidPairs,
			    DenseSymMatrix sumsOfProdsOfARResid)
    {
	/* constructor */

	// initialize:
	this.nLocations = 0;
	this.covarMat = null;
	this.corrMat = null;
	this.nResidPairs = null;
	this.tol = 1.e-12;
	this.matH = null;
	this.matHInv = null;
	this.matHInvTransHInv = null;
	this.transformForH = true;

	this.nLocations = nLocations;

	boolean res;

	res = ( nResidPairs.getNRows() == this.nLocations );

	if ( res )
	    {
		double[] vecP = nResidPairs.getMatrix();
		// Ensure that each element is positive, since these
		// counts are used as denominators
		for ( int i = 0; i < vecP.length && res; i++ )
		    {
			if ( vecP[i] <= 0.0 )
			    {
				res = false;
			    }
		    }
	    }
	if ( !res )
	    {
		throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
	    }

	this.nResidPairs = nResidPairs;

	if ( sumsOfProdsOfARResid.getNRows() != this.nLocations )
	    {
		throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
	    }
	// makeCovar divides this caller's matrix in place, so afterwards it holds covariances and
	// getCovar returns that same object.
	this.covarMat = sumsOfProdsOfARResid;

	this.makeCovar();

	// Only the strictly lower elements are kept, and n(n-1)/2 of them exactly fill a packed
	// symmetric matrix of order n-1; for n = 3 the three correlations fill a 2 x 2.
	this.corrMat = new DenseSymMatrix( this.nLocations - 1 );
	res = PPMSpatialCovar.makeCorr( this.covarMat, this.corrMat );
	if ( !res )
	    {
		throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
	    }
    }

    // setting properties:
    public void setTransformForH( boolean transformForH ) 
    {this.transformForH = transformForH;}

    /**
     * A non-positive tolerance is rejected and the current value stays.
     */
    public boolean setTol( double tol )
    {
	/* setTol */
	boolean result = ( tol > 0.0 );
	if ( result )
	    {this.tol = tol;}
	return result;
    }

    private void makeCovar()
    {
	double[] vCovarMat = covarMat.getMatrix();
	double[] vNResidPairs = nResidPairs.getMatrix();
	for ( int i = 0; i < vCovarMat.length; i++ )
	    {
		vCovarMat[i] /= vNResidPairs[i];
	    }
    }

    // getting properties:
    public int getNLocations()             { return this.nLocations; }
    public DenseSymMatrix getCovar()       { return this.covarMat;   }
    public DenseSymMatrix getCorr()        { return this.corrMat;    }

    /**
     * Built once: a non-null matH marks H, its inverse and the inverse-transpose product as ready,
     * so later setTol or setTransformForH calls no longer change them.
     */
    public DenseSymMatrix getH()
    {
	/* getH */
	if ( this.matH == null )
	    {
		this.matH = new DenseSymMatrix( this.nLocations );
		this.covarMat.copyTo( this.matH );
		log.debug( "this.matH = " + matH.toString() );

		double[] minDg = new double[1];
		int nDep = this.matH.lTChol( this.tol, 1.e-4, minDg, false );
		log.debug( "After int nDep = this.matH.lTChol( this.tol, minDg ); nDep = " + nDep + " , this.matH = " + matH.toString() );
		
		// Dependent pivots lead to H being rebuilt as positive definite; with the transform off,
		// the deficient factor is kept and inverted.
		if ( nDep > 0 && this.transformForH )
		    {
			nDep = this.transformToPositiveDefinite();
			log.debug( "After nDep = transformToPositiveDefinite(); nDep = " + nDep + " , this.matH = " + matH.toString() );
		    }
		if ( nDep < 0 )
		    {
			throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
		    }

		// now make a copy of this.matH and invert it:
		this.matHInv = new DenseSymMatrix( this.nLocations );
		this.matH.copyTo( this.matHInv );
		log.debug( "this.matHInv = " + this.matHInv.toString() );
		double[] det = new double[2];
		int nZeroDiag = this.matHInv.lTDetInverse( det, 10 );

		log.debug( "After int nZeroDiag = this.matHInv.lTDetInverse( det, 10 ); nZeroDiag = " + nZeroDiag + ", this.matHInv = " + matHInv.toString() );

		if ( nZeroDiag < 0 )
		    {
			throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
		    }
		// set matHInvTransHInv to this.matHInv
		this.matHInvTransHInv = new DenseSymMatrix( this.nLocations );
		// The inverse is copied before the product so that getHInverse still returns the plain
		// inverse.
		this.matHInv.copyTo( this.matHInvTransHInv );
		// now form the product of the transpose of the inverse
		// with the inverse:
		this.matHInvTransHInv.lTLTransL();
	    }
	return this.matH;
    }

    public DenseSymMatrix getHInverse()
    {
	/* getHInverse */
	if ( this.matH == null )
	    {this.getH();}
	return this.matHInv;
    }

    public DenseSymMatrix getHInvTransHInv()
    {
	/* getHInvTransHInv */
	if ( this.matH == null )
	    {this.getH();}
	return this.matHInvTransHInv;
    }

    private int transformToPositiveDefinite()
    {
	/* transformToPositiveDefinite */
	// use eigenvalue stuff in 'acmath'
	// copy this.H to a matrix for which we can manipulate the
	// 'full' matrix:

	// 1) Copy this.matH to a matrix mEig.
	DenseSymMatrix mEig = new DenseSymMatrix( this.nLocations );
	// copy this.matH to mEig:
	this.matH.copyTo( mEig );

	// 2) Multiply lower triangular part of mEig by its transpose:
	mEig.lTLLTrans();
	// mEig is now a symmetric matrix (this.nLocations X this.nLocations)

	// 3) Round off each value in mEig to about 10 digits precision:
	this.roundOffSym( mEig );

	int maxIter = 60;
	// construct the eigen value object from mEig which is known to
	// be symmetric.
	EigenValues eig = new EigenValues( mEig, this.tol, maxIter );
	boolean[] changed = new boolean[1];
	changed[0] = false;
	// build a positive definite matrix into this.matH:
	double pdTol = 1.e-6;
	// The positive definite result overwrites matH, replacing the Cholesky factor, so it must be
	// factored again below.
	boolean pdResult = eig.getPDHMatrix( pdTol, this.matH, changed, true );
	if ( !pdResult )
	    {
		throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
	    }
	// afterwards, recompute lower triangular Cholesky:
	// lower this.tol a bit here:
	double smallerTol = this.tol*1.e-4;
	double[] minDg = new double[1];
	int nDep = this.matH.lTChol( smallerTol, 1.e-4, minDg, false );
	if ( nDep < 0 )
	    {
		throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
	    }
	return nDep;
    }

    private static double roundOff( double val )
    {
	/* roundOff */
	double result = val;
	int logMaxInt = (int) Math.log10( Integer.MAX_VALUE );
	// Zero is returned unchanged, since its logarithm is undefined.
	if ( val != 0.0 )
	    {
		int sign = ( ( val > 0.0 ) ? 1 : -1 );
		double aVal = Math.abs( val );
		int iLog10 = (int) Math.log10( aVal );
		// With logMaxInt = 9 about ten significant digits survive: 123.456789012 gives iLog10 = 2,
		// coef = 1e-7, ratio 1234567890.01, result 123.456789. Below 1 the cast truncates toward
		// zero, so one digit fewer is kept.
		double coef = Math.pow( 10.0, iLog10 - logMaxInt );
		double ratio = aVal/coef;
		double rounded = Math.floor( ratio + 0.5 );
		result = rounded*coef*sign;
	    }
	return result;
    }

    private void roundOffSym( DenseSymMatrix mSym )
    {
	/* roundOffSym */
	double[] vSym = mSym.getMatrix();
	for ( int i = 0; i < vSym.length; i++ )
	    {
		vSym[i] = PPMSpatialCovar.roundOff( vSym[i] );
	    }
    }

    private static boolean makeCorr( DenseSymMatrix mCovar, DenseSymMatrix mCorr )
    {
	/* makeCorr */
	int nRows = mCovar.getNRows();
	double[] vCovar = mCovar.getMatrix();
	double[] sqrtDiag = new double[nRows];

	double elem;
	int i, iDiag;

	iDiag = 0;
	for ( i = 0; i < nRows; i++ )
	    {
		elem = vCovar[iDiag];
		// A non-positive variance leaves no correlation defined, which makes the constructor
		// throw.
		if ( elem <= 0.0 ) return false; 
		sqrtDiag[i] = Math.sqrt( elem );
		// Storage is the row-wise packed lower triangle, so row i's diagonal sits at i(i+3)/2 and
		// the step to the next one is i+2, giving 0, 2, 5, 9.
		iDiag += i+2;
	    }

	// Ensure that mCorr has correct dimension:
	if ( mCorr.getNRows() != nRows - 1 ) {mCorr.setNRows( nRows - 1 );}

	double[] vCorr = mCorr.getMatrix();
	double si;

	int j;
	int iCovar = 0;
	int iCorr = 0;
	for ( i = 0; i < nRows; i++ )
	    {
		si = sqrtDiag[i];
		for ( j = 0; j <= i; j++ )
		    {
			if ( j == i )
			    {
				iCovar++;
			    }
			else
			    {
				elem = vCovar[iCovar++]/si/sqrtDiag[j];
				vCorr[iCorr++] = elem;
			    }
		    }
	    }
	return true;
    }
}
