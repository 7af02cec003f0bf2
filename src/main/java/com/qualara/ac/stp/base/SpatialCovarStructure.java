package com.qualara.ac.stp.base;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmath.EigenValues;
import com.qualara.ac.acstem.i18n.ACStemMessages;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.DistributionFunctions;
import com.qualara.math.statistics.MathFun;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class analyses the spatial covariance structure.
 * The main goal of this class is to fit the parametric power model of spatial 
 * covariance structure.
 * 
 * The parameters are 
 * 
 * <ul>
 *   <li>- distMat (distMat of type DenseSymMatrix): the distances between locations, 
 *   i.e., the matrix H;
 *    <li>- nResidPairs (nResidPairs of type DenseSymMatrix): the number of residual 
 *    pairs used to compute S;
 *   <li>- sumsOfProdsOfARResids (DenseSymMatrix): the sums of products (SoP) of AR 
 *   residuals, the matrix S;
 * </ul>
 * 
 *  The S (sumsOfProdsOfArResids) matrix is divided by nResidPairs to 
 *  get the average SoP.
 */
public class SpatialCovarStructure { 
  public String copyright() {
    return "Copyright Sample Vendor 2011";
  }

 /**
  * Pairs an original covariance value with its index in the packed lower-triangular array, as
  * recorded by makeCorrBelowDiagChkMin.
  */
 static class DIPair {
   public double first;
   public int second;
    /*    The double / int pair used to save a changed value in a lower triangular
     * symmetric matrix along with the position in a one-dimensional array
     * representation of that matrix.
     */
    public String copyright() {
      return "Copyright Sample Vendor 2011";
    }

    /*  Constructor */
    public DIPair( double first, int second ){
      this.first = first;
      this.second = second;
    }
  }
  
  private int nLocations;
      /*    The number of locations */
  private DenseSymMatrix covarMat;
      /*  Covariance matrix preferably computed as the lower-triangular part
       * of the symmetric matrix
       */
  private DenseSymMatrix corrMat;
      /*  Correlation matrix preferably computed as the lower-triangular part
       * of the symmetric matrix
       */
  private DenseSymMatrix distMat;
      /*  distMat matrix preferably computed as the lower-triangular part
       * of the symmetric matrix
       */
  private DenseSymMatrix nResidPairs;
      /*    Number of residual pairs used to compute the co-variances.
       *    The matrix is considered to be lower-triangular
       */
  private double minCorr;
      /*    The minimum correlation, the value from (0, 1) */
  private double sigLevel1;
      /*    The significance level for test 1 */
  private double sigLevel2;
      /*    The significance level for test 2 */
  private boolean checkGOF;
      /*  Indicates if the goodness of fit should be checked */
  private boolean test1Result;
      /*  Result of test 1 ( true if test showed excessive spatial covariance */
  private boolean test2Result;
      /*  Result of test 2 ( true if test showed excessive non-spatial covariance */
  private double order;
      /*    The order of the variogram , a number between 1 and 2 */
  private double tol;
      /*    The tolerance  */
  private double [] covarParams;
      /*    The vector of model params. Contains missing values if model params are
       * not available
       */
  private DenseSymMatrix paramCovarMat;
      /*    The model covar matrix */
  private DenseSymMatrix matH;
      /*    Matrix H */
  private DenseSymMatrix matHInv;
      /*    Inverse of matrix H */
  private DenseSymMatrix matHInvTransHInv;
      /*    Inverse of transpose of H*inverse(H) */
  private boolean transformForH;
      /*    The flag indicating if the matrix H needs to be transformed if not
       * positive definite
       */
  double phi;
  double sePhi;
  double testZ1;
  double testP1;
  double df4P2;
  double testZ2;
  double testP2;
      /* Results of testing steps */
  List<DIPair> covarList;
      /* Auxiliary variable to save values changed in covariance matrix */
/*  Public methods  */
  
  /*  Constructor. The parameters
   *    int p_nLocations                    [in] - The number of locations
   *    DenseSymMatrix p_distMat               [in] - The matrix of distances
   *    DenseSymMatrix p_nResidPairs           [in] - The matrix of residual pairs
   *    DenseSymMatrix p_sumsOfProdsOfArResids [in] - The matrix of SoP of residuals
   */
  public SpatialCovarStructure( int p_nLocations, DenseSymMatrix p_distMat,
                                DenseSymMatrix p_nResidPairs,
                                DenseSymMatrix p_sumsOfProdsOfArResids ){
    nLocations = 0;
    covarMat = null;
    corrMat = null;
    distMat = null;
    nResidPairs = null;
    minCorr = 0.01;
    sigLevel1 = 0.05;
    sigLevel2 = 0.05;
    checkGOF = true;
    test1Result = true;
    test2Result = true;
    order = 1.;
    tol = 1.e-12;
    covarParams = new double [3];
    paramCovarMat = null;
    matH = null;
    matHInv = null;
    matHInvTransHInv = null;
    transformForH = true;
    phi = Double.NaN;
    sePhi = Double.NaN;
    testZ1 = Double.NaN;
    testP1 = Double.NaN;
    df4P2 = Double.NaN;
    testZ2 = Double.NaN;
    testP2 = Double.NaN;
    covarList = new ArrayList <DIPair> () ;
/*    Parameter checking  */
    nLocations = p_nLocations;
		// distMat and corrMat omit the diagonal and so have nLocations - 1 rows, while nResidPairs
		// and the sums of products have nLocations rows. Any size mismatch, or a pair count <= 0,
		// throws ACException.
		boolean res = (    p_distMat.getNRows() == nLocations - 1 );
    if( res ) {
      distMat = p_distMat; 
			res = ( p_nResidPairs.getNRows() == nLocations );
		}
    if( res ) {
      double vecP [] = p_nResidPairs.getMatrix();
      for( int i = 0; i < vecP.length && res; i++ ) {
        if( vecP[i] <= 0. ) {
          res = false;
        }
      }
		}
    if( res ) {
      nResidPairs = p_nResidPairs;
      res = ( p_sumsOfProdsOfArResids.getNRows() == nLocations );
		}
    if( res ){
      covarMat = p_sumsOfProdsOfArResids;
      makeCovar();
      corrMat = new DenseSymMatrix( nLocations - 1 );
      // Parameters start missing, so isParametricModel stays false until step 4 sets all three.
      for( int i = 0; i < covarParams.length; i++ ) {
        covarParams[i] = MissingValue.getMissing();
      }
      covarList = new ArrayList <DIPair> ( nLocations );
    } else {
      throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
	  }
  }  /*    End of constructor  >>> SpatialCovarStructure <<<  */ 

  /**
   * Disables the goodness of fit, and will proceed with EOFs right away.
   */
  public void disableGOF () {
    this.checkGOF = false;
  }
  
  /**
   * The flag indicating if the matrix H needs to be transformed if not
   * positive definite.
   *  
   * @param p_transformForH Flag indicating if the matrix H needs to be transformed if not
   * positive definite
   */
  public void setTransformForH ( boolean p_transformForH ) {
    this.transformForH = p_transformForH;
  }
    
  /*  Functions handling the parameters of the algorithm.
   *  Each function tests the parameter and returns true if successfuL or
   * false otherwise
   */
  
  /**
   * Setter for The minimum correlation, the value from (0, 1)
   *   
   * @param p_minCorr The minimum correlation, the value from (0, 1)
   * @return true if the parameter is correct, or false otherwise.
   */
  public boolean setMinCorr ( double p_minCorr ) {
    boolean result = ( p_minCorr > 0. && p_minCorr < 1. );
    if( result ) {
      minCorr = p_minCorr;
    }
    return result;
  }

  /**
   * Setter for The significance level for test 1
   * 
   * @param p_sigLevel1 The significance level for test 1
   * @return true if the parameter is correct, or false otherwise.
   */
  public boolean setSigLevel1 ( double p_sigLevel1 ) {
    boolean result = ( p_sigLevel1 > 0. && p_sigLevel1 < 1. );
    if( result ) {
      sigLevel1 = p_sigLevel1;
    }
    return result;
  }

  /**
   * Setter  for The significance level for test 2
   * 
   * @param p_sigLevel2 The significance level for test 2
   * @return true if the parameter is correct, or false otherwise.
   */
  public boolean setSigLevel2 ( double p_sigLevel2 ) {
    boolean result = ( p_sigLevel2 > 0. && p_sigLevel2 < 1. );
    if( result ) {
      sigLevel2 = p_sigLevel2;
    }
    return result;
  }

  /**
   * Setter for The order of the variogram, a number between 1 and 2 
   * 
   * @param p_order The order of the variogram
   * @return true if the parameter is correct, or false otherwise.
   */
  public boolean setOrder ( double p_order ) {
    // computeEta rejects orders outside [1, 2], so the same range is enforced here.
    boolean result = ( p_order >= 1. && p_order <= 2. );
    if( result ) {
      order = p_order;
    }
    return result;
  }

  /**
   * Setter for The tolerance.
   * 
   * @param p_tol The tolerance.
   * @return true if the parameter is correct, or false otherwise.
   */
  public boolean setTol ( double p_tol ) {
    boolean result = ( p_tol > 0. );
    if( result ) {
      tol = p_tol;
    }
    return result;
  }

  /*  Private methods */
  
  /**
   * Turns the sums of products into covariances by dividing each element
   * by the corresponding number of residual pairs.
   */
  private void makeCovar () {
    double vCovarMat [] = covarMat.getMatrix();
    double vNResidPairs [] = nResidPairs.getMatrix();
    for( int i = 0; i < vCovarMat.length; i++ ) {
      // The constructor has rejected pair counts <= 0, so this never divides by zero.
      vCovarMat[i] /= vNResidPairs[i];
    }
  }

  /**
   * Makes the matrix corrMat from the corresponding correlations of covarMat.
   * The algorithm tries to make a correlation matrix.
   *
   * @return true if successfull or false otherwise.
   */
  private boolean makeCorr () {
    boolean result;
    boolean checkArg = true;
    // When goodness of fit is checked, correlations below minCorr are raised and their covariances
    // adjusted. Otherwise correlations are taken as they are.
    if( checkGOF ) {
      result = makeCorrBelowDiagChkMin( checkArg, covarMat, corrMat, minCorr,
                                        covarList );
    } else {
      result = makeCorr4EOF( covarMat, corrMat );
    }
    return result;
  }

  /*  Getters For all the pseudo-"properties"  */
  /*    Number of locations */
  public int getNLocations () {
    return nLocations;
  }
  
  /*    The covariance matrix */
  public DenseSymMatrix getCovar () {
    return covarMat;
  }
  public void SetCovar ( DenseSymMatrix cov ) {
    covarMat = cov;
  }
  
  /*    The matrix of correlations */
  public DenseSymMatrix getCorr () {
    return corrMat;
  }
  public void SetCorr ( DenseSymMatrix cor ) {
    corrMat = cor;
  }

  /*    Test results, the test  */
  public boolean getTest1Result () {
    return test1Result;
  }  
  public boolean getTest2Result () {
    return test2Result;
  }

  /*    Model parameters, interpolation factors.  */  
  public double [] getCovarParams () {
    return covarParams;
  }  
  
  /**
   * Executes if needed correction of covariance matrix, two test to meet requirements
   * of empirical covariance model, and if such model is selected, then the parameters
   * 
   * @return false if the correlations or a test statistic could not be computed,
   * true otherwise. Whether the parametric model was selected needs to be
   * checked separately (e.g. isParametricModel).
   */
  public boolean fitParamModel () {
    boolean result = true;
  
/*    Step 1. Compute the correlation matrix  */
    result = makeCorr();
    double eta [] = new double [2];
/*    Step 2. Test I   */
    if( result && checkGOF ){
      /*    2a.   Compute eta   */
      int vecLen = nLocations * ( nLocations - 1 ) / 2;
      double vecS [] = new double [vecLen];
      result = covarMat.extractBelowDiag( vecS );
      if( ! result ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
      double vecT1 [] = new double [vecLen];
      result = nResidPairs.extractBelowDiag( vecT1 );
      if( ! result ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
      double vecR [] = corrMat.getMatrix();
      double vecH [] = distMat.getMatrix();
      double seEta[] = new double [2];
      // The tolerance for eta is never looser than 1e-12, whatever setTol accepted.
      double tolEta = Math.min( tol, 1.e-12 );
      result = computeEta( vecLen, vecS, vecR, vecH, vecT1, order, tolEta, eta, seEta );
      if( ! result ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
      if( log.isDebugEnabled() ) {
	      if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "seEta = " + Arrays.toString( seEta ) );
      }
//  eta contains values for \eta_1 \eta_2 in the notation of Cressie
      phi = eta[1];
      sePhi = seEta[1];
  
      testZ1 = phi / sePhi;
      testP1 = DistributionFunctions.cdfStdNorm( testZ1 );
      // A missing probability ends the fit with false, restores the covariances and warns.
      // test1Result keeps its earlier value.
      if( MissingValue.isMissing( testP1 ) ) {
        result = false;
        reportWarn();
        return result;
      } else  {
        if( log.isDebugEnabled() ) {
          if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "Test statistics Z1:" + testZ1 );
          if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "Test statistics P1:" + testP1 );
        }
      }
      // One-sided lower-tail test. test1Result becomes false only when phi is significantly
      // negative; e.g. Z1 = -2 gives P1 of about 0.023, below the default 0.05.
      test1Result = ( testP1 >= sigLevel1 );
    }
    
    /*  Step three. The second test  */
    if( result && checkGOF && !test1Result ) {
      /*    3a.   Compute v = diag( Sigma H-inverse*Sigma) - w,  */
      DenseSymMatrix matW = new DenseSymMatrix( nLocations );
      double vecW [] = matW.getMatrix();
      DenseSymMatrix matWm1 = new DenseSymMatrix( nLocations );
      double vecWm1 [] = matWm1.getMatrix();
      /*    Step 3a-1.  W is an intermediate matrix  */
      covarMat.copyTo( matW );
      double vNResidPairs [] = nResidPairs.getMatrix();
      for( int i = 0; i < vecW.length; i++ ) {
//  Actually Sigma = W**2  and as such is not an SQ
        vecW[i] *= vecW[i];
        vecW[i] /= vNResidPairs[i];
      }
      if( log.isDebugEnabled() ) { 
        if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "Matrix W = " + matW.toString() );
      }

      double wDiag [] = new double [ nLocations ];
      result = matW.getDiagonal( wDiag );
      if( !result ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
      // cholInverse reports failure as -1, which aborts the fit.
      int iResult = matW.cholInverse( wDiag, tol, matWm1 );
      if( iResult == -1 ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
  
      /*    Step 3a-2.  */
      double vecV [] = new double[ nLocations ];
      result = covarMat.getDiagonal( vecV );
      if( !result ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
      double work [] = new double [ nLocations ];
      result = matWm1.computeSV( vecV, work );
      if( !result ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
  
      /*    step 3a-3.  Compute w   */
      double sumWork = 0.;
      for( int i = 0; i < nLocations; i++ ) {
        sumWork += work[i]; 
      }
      int iDiag = 0;
      double sumDiag = 0.;
      for( int i = 0; i < nLocations; i++ ) {
//  Diagonal
        sumDiag += vecWm1[iDiag];
        iDiag += i + 2;
      }
  
  /*    get the sum of the elements of the lower triangular part
   * of the symmetric matrix matWm1
   */
      double sumT = 0.;
      for( int i = 0; i < vecWm1.length; i++ ) {
        sumT += vecWm1[i];
      }
      // The packed storage keeps each off-diagonal element once, so the full sum counts those
      // twice and the diagonal once. For a 2x2 stored as {a, b, c}, the sum is 2(a + b + c) - (a +
      // c) = a + 2b + c.
      double sumWm1 = 2. * sumT - sumDiag;
      // A zero sum would leave the division below undefined, so the fit falls back to the
      // empirical model and returns false.
      if( sumWm1 == 0. ) {
        result = false;
        reportWarn();
        return result;
      }
      double wMeanVar = sumWork / sumWm1;
      double w = wMeanVar ;
      for( int i = 0; i < nLocations; i++ ) {
        vecV[i] -= w;
      }
      /*    Step 3b.  The test statistics  */
      testZ2 = matWm1.computeVSV( vecV );
      // One less than the number of locations, e.g. 5 locations give 4.
      df4P2 = nLocations - 1;
      testP2 = DistributionFunctions.cdfChi( testZ2, df4P2 );
      if( MissingValue.isMissing( testP2 ) ) {
        result = false;
        reportWarn();
        return result;
      } else {
        if( log.isDebugEnabled() ) {
	        if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "Test statistics Z2:" + testZ2 );
	        if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "Test statistics P2:" + testP2 );
        }
      }
      // cdfChi gives the lower tail; the test uses the upper tail. The debug lines above log the
      // value before this conversion.
      testP2 = 1. - testP2;
      // A significant result sends the fit to the empirical model. The method still returns true,
      // so callers must check isParametricModel.
      test2Result = ( testP2 < sigLevel2 );

      /*    Step 4 Compute the parameters */
      if( test2Result ) {
        reportWarn(); 
        return result;
      }
      
      /*    The parameters - not empirical but parametric*/
      covarParams[0] = Math.exp( eta[0] );
      // theta = (-1/eta[1])^(1/order). For eta[1] = -0.25, phim1 = 4, which gives theta = 2 at
      // order 2 and about 2.52 at order 1.5. A non-positive phim1 (for order 2, only a negative
      // one) makes theta missing, and then isParametricModel is false.
      double phim1 = -1. / eta[1];
      double theta = phim1;
      if( order == 2. ) {
        if( phim1 < 0. ) {
          theta = MissingValue.getMissing();
        } else {
          theta = Math.sqrt( phim1 );
        }
      } else if ( order > 1. ) {
        if( phim1 <= 0. ) {
          theta = MissingValue.getMissing();
        } else {
          theta = Math.exp( Math.log( phim1 ) / order );
        }
      } else {
        theta = phim1;
      }
      covarParams[1] = theta;
      double sumV = 0.;
      for( int i = 0; i < nLocations; i++ ) {
        // Adding wMeanVar back undoes the subtraction above, so meanV is the mean of the diagonal
        // covariances.
        sumV += vecV[i] + wMeanVar;
      }
      double meanV = sumV/nLocations;
      double diff = meanV - Math.exp( eta[0] );
      // Clipped at zero; e.g. meanV 1.3 and exp(eta[0]) 1.5 give 0 instead of -0.2.
      double tauSq = Math.max( 0., diff);
      covarParams[2] = tauSq;
    }
  
    // Also reached when test 1 was not significant, makeCorr failed, or a parameter is missing.
    // Those paths restore the covariances and warn here. The test 2 path has already warned and
    // returned.
    if( checkGOF ) {
      if( !isParametricModel() ) {
        reportWarn();
      }
    }  
    return result;  
  }  /*    End of function fitParamModel  */

  /**
   * Getter for empirical model.
   * 
   * @return true if parameters are empirical model, and false otherwise.
   */
  public boolean isEmpiricalModel () {
    boolean result = ! isParametricModel();
    return result;
  }

  
  /**  
   * Getter for parametric model.
   * 
   * @return true if parameters are parametric model, and false otherwise.
   */
  public boolean isParametricModel () {
    // Both test flags start true, so before fitParamModel runs the model is always empirical.
    boolean result = ( ! test1Result ) && ( ! test2Result ) &&
                     ( ! MissingValue.isMissing( covarParams[0] ) ) && 
                     ( ! MissingValue.isMissing( covarParams[1] ) ) &&
                     ( ! MissingValue.isMissing( covarParams[2] ) ); 
    return result;
  }

  
  /**  
   * Gets the distance for two locations
   * 
   * @param loc1 first location
   * @param loc2 second location
   * @return the distance for two locations
   */
  private double getDistance ( int loc1, int loc2 ) {
    if( distMat == null || loc1 < 0 || loc1 >= nLocations ||
                                   loc2 < 0 || loc2 >= nLocations ) {
      return MissingValue.getMissing();
    }
    if( loc1 > loc2 ) {
      // distMat has nLocations - 1 rows and no diagonal, so the pair (i, j) with i > j sits at row
      // i - 1; e.g. locations 3 and 1 are read from element (2, 1).
      return distMat.getElem( loc1 - 1, loc2 );
    } else if( loc1 < loc2 ) {
      return distMat.getElem( loc2 - 1, loc1 );
    } else {
      return 0.;
    }
  }

  
  /**
   * The model covariance matrix
   * 
   * @return the model covariance matrix
   */
  public DenseSymMatrix getParamCovarMatrix () {
    // Built anew on every call; null while either test flag is set.
    if( test1Result || test2Result ) {
      paramCovarMat = null;
    } else {
      paramCovarMat = new DenseSymMatrix( nLocations );
      double sigmasq = covarParams[0];
      double theta = covarParams[1];
      double tausq = covarParams[2];
      for( int i = 0; i < nLocations; i++ ) {
        for( int j = 0; j <= i; j++ ) {
          double hij = getDistance( i, j );
          double covar = MathFun.modelParamsCovar( hij, sigmasq, theta, tausq, order );
          paramCovarMat.setElem( i, j, covar );
        }
      }
    }
    return paramCovarMat;
  }

  /**
   * Getter for the matrix H, the length of one side is nLocations 
   * 
   * @return Cholesky transformation of the covariance matrix.
   */
  public DenseSymMatrix getH () {
    // Cached after the first call; getHInverse and getHInvTransHInv clear it.
    if( matH == null ) {
      matH = new DenseSymMatrix( nLocations );
    } else {
      return matH;
    }
/*    Step 1. Initialize the matrix H   */
    if( isEmpiricalModel() ) {
      covarMat.copyTo( matH );
    } else {
      if( paramCovarMat == null ) {
        getParamCovarMatrix();
      }
      paramCovarMat.copyTo( matH );
    }
    if( log.isDebugEnabled() ) { 
      if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "this.matH = " + matH.toString() );
    }
/*    Step 2. Compute the matrix H   */
    double [] minDg = new double [1];
    // lTChol overwrites matH with its Cholesky factor. A positive nDep counts dependent columns; a
    // negative value is an error.
    int nDep = matH.lTChol( tol, .0001, minDg, false );
    if( log.isDebugEnabled() ) {
      if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "After int nDep = this.matH.lTChol( this.tol, minDg );"
                         + " nDep = " + nDep +
                         " , this.matH = " + matH.toString() );
    }
    // With transformForH false, a rank-deficient factor is kept as it is.
    if( nDep > 0 && transformForH ) {  /*    The matrix is not positive definite */
/*    Transform matH */
      nDep = transformToPositiveDefinite();
      if( log.isDebugEnabled() ) { 
        if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "After nDep = transformToPositiveDefinite();" +
                           " nDep = " + nDep + " , this.matH = " + matH.toString() );
      }
    }
    if( nDep < 0 ) {
      throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
    }
    
    matHInv = new DenseSymMatrix( nLocations );
    matH.copyTo( matHInv );
    if( log.isDebugEnabled() ) {
      if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "this.matHInv = " + matHInv.toString() );
    }
    double [] det = new double [2];
    int nZeroDiag = matHInv.lTDetInverse( det, 10 );
    if( log.isDebugEnabled() ) { 
      if( log.isEnabledFor( Level.DEBUG ) ) log.debug( "After int nZeroDiag = this.matHInv.lTDetInverse( det, 10 );" +
                         " nZeroDiag = " + nZeroDiag +
                         ", this.matHInv = " + matHInv.toString() );
    }
    if( nZeroDiag < 0 ) {
      throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
    }
/*    Step 3. Compute the matrix matHInvTransHinv    */
    matHInvTransHInv = new DenseSymMatrix( nLocations );
    matHInv.copyTo( matHInvTransHInv );
    matHInvTransHInv.lTLTransL();
    return matH;
  }  /*    End of method getH   */
    
  /**
   * Getter for the inverse of H, the length of one side is nLocations 
   * 
   * @return The inversed Cholesky transformation of the covariance matrix.
   */
  public DenseSymMatrix getHInverse () {
    if( matHInv == null ) {
    	getH();
    }
    // Clearing matH means a later getH rebuilds matH, matHInv and matHInvTransHInv from scratch.
    matH = null;
    return matHInv;
  }  /*    End of method getHInverse   */

  /**
   * Getter for the t(matH)*matH, the length of one side is nLocations 
   * 
   * @return the t(matH)*matH
   */
  public DenseSymMatrix getHInvTransHInv () {
    if( matHInvTransHInv == null ) {
      getH();
    }
    matH = null;
    return matHInvTransHInv;
  }  /*    End of method getHInvTransHInv   */

  /**
   * Makes the correlation matrix from the covariance matrix. Correlations
   * below minCorr are raised to minCorr, the corresponding covariances are
   * changed accordingly and their original values are saved in covarList.
   * 
   * Parameters:
   *  checkArg  true if minCorr and the diagonal have to be checked 
   *  mCovar [in/out] - The covariance matrix
   *  mCorr [out]  - On output this
   * matrix will normally contain the correlation matrix.
   *  minCorr  minimum value of correlations
   *  covarList [out] - The changed covariances with their positions
   * return true if mCorr is a legitimate correlation matrix,
   * or false otherwise
   */
  private static boolean makeCorrBelowDiagChkMin( boolean checkArg,
                                                  DenseSymMatrix mCovar,
                                                  DenseSymMatrix mCorr,
                                                  double minCorr,
                                                  List <DIPair> covarList ) {
/*    Parameter checking, especially of the arguments  */
    if( checkArg && ( minCorr > 1. || minCorr < -1. ) ) {
      return false;
    }
    int nRows = mCovar.getNRows();
    double vCovar [] = mCovar.getMatrix();
    double sqrtDiag [] = new double [ nRows ];
/*    The first pass for the covariance matrix
 * sqrtDiag will contain square roots of the (assumed) positive diagonal
 * elements of the covariance matrix */
    int iDiag = 0;
    for( int i = 0; i < nRows; i++ ) {
     double elem = vCovar[iDiag];
     // With checkArg false, a negative diagonal would give a NaN square root. makeCorr always
     // passes true.
     if( checkArg && elem <= 0. ) {
       return false;
     }
      sqrtDiag[i] = Math.sqrt( elem );
      // Steps between diagonal entries of the packed lower triangle. Row i's diagonal sits at
      // i(i+3)/2, so the gap to the next one is i + 2 (indices 0, 2, 5, 9, ...).
      iDiag += i + 2;
    }
    if( mCorr.getNRows() != nRows - 1 ) {
      mCorr.setNRows( nRows - 1 );
    }
  
//    The second pass for the off-diagonal elements of the covariance matrix
    double [] vCorr = mCorr.getMatrix();
    int iCovar = 0, iCorr = 0; 
    for( int i = 0; i < nRows; i++ ) {
      double si = sqrtDiag [i];
      for( int j = 0; j <= i; j++ ) {
        if( j != i ) {
          double corr = vCovar[iCovar] / si / sqrtDiag[j];
          if( corr < minCorr ) {
            covarList.add( new DIPair( vCovar[iCovar], iCovar ) );
            // Sets the covariance to the value that gives exactly minCorr; e.g. standard
            // deviations 2 and 3 with minCorr 0.01 give 0.06. Negative correlations are raised as
            // well. The original value goes to covarList first so that restoreCovarMat can put it
            // back.
            vCovar[iCovar] = minCorr * si * sqrtDiag[j];
            corr = minCorr;
          }
          // corrMat holds only the strictly-below-diagonal entries. iCorr therefore advances only
          // when j != i, while iCovar advances for every packed element, including the diagonal.
          vCorr[iCorr++] = corr;
        }
        iCovar++;
      }
    }
    return true;
  }

  /**
   * Makes the correlation matrix from the covariance matrix without
   * correcting small correlations.
   * 
   * Parameters:
   * mCovar [in] - The covariance matrix
   * mCorr [out] - On output this
   * matrix will normally contain the correlation matrix.
   * return false if a diagonal element of mCovar is not positive,
   * or true otherwise
   */
  private static boolean makeCorr4EOF( DenseSymMatrix mCovar,
                                       DenseSymMatrix mCorr ) {
    int nRows = mCovar.getNRows();
    double vCovar [] = mCovar.getMatrix();
    double sqrtDiag [] = new double [ nRows ];
/*    The first pass for the covariance matrix
 * sqrtDiag will contain square roots of the (assumed) positive diagonal
 * elements of the covariance matrix */
    int iDiag = 0;
    for( int i = 0; i < nRows; i++ ) {
      double elem = vCovar[iDiag];
      if( elem <= 0. ) {
        return false;
      }
      sqrtDiag[i] = Math.sqrt( elem );
      iDiag += i + 2;
    }
    if( mCorr.getNRows() != nRows - 1 ) {
      mCorr.setNRows( nRows - 1 );
    }
  
//    The second pass for the off-diagonal elements
    double [] vCorr = mCorr.getMatrix();
    int iCovar = 0, iCorr = 0; 
    for( int i = 0; i < nRows; i++ ) {
      double si = sqrtDiag [i];
      for( int j = 0; j <= i; j++ ) {
        if( j != i ) {
          double corr = vCovar[iCovar] / si / sqrtDiag[j];
          vCorr[iCorr++] = corr;
        }
        iCovar++;
      }
    }
    return true;
  }
	
  /**
   * Returns the test result Z1
   * 
   * @return the test result Z1
   */
  public double getTestZ1 () {
    return testZ1;
  }
	
  /**
   * Returns the test result P1
   * 
   * @return the test result P1
   */
  public double getTestP1 () {
    return testP1;
  }

  /**
   * Returns the test result Z2
   * 
   * @return the test result Z2
   */
  public double getTestZ2 () {
    return testZ2;
  }

  /**
   * Returns the test result P2 
   * 
   * @return The test result P2 
   */
  public double getTestP2 () {
    return testP2;
  }

  /**
   * Returns the test result phi 
   * 
   * @return The test result phi 
   */
  public double getPhi () {
    return phi;
  }

  /**
   * Returns the standard error of phi
   * 
   * @return the standard error of phi
   */
  public double getSePhi () {
    return sePhi;
  }

  /**
   * Returns degrees of freedom  
   * 
   * @return degrees of freedom  
   */
  public double getDf4P2 () {
    return df4P2;
  }

  /**
   * Setting the distances between locations.
   * 
   * @param p_distMat Distances matrix
   */
  public void setDistMat( DenseSymMatrix p_distMat ) {
    distMat = p_distMat;
  }

  /**
   * Setting parameter covariance matrix
   * 
   * @param p_paramCovarMat Parameter covariance matrix
   */
  public void setParamCovarMat( DenseSymMatrix p_paramCovarMat ) {
    paramCovarMat = p_paramCovarMat;
  }

  /**
   * Getting number of residual pairs used to compute covariances
   * 
   * @return Number of residual pairs used to compute covariances
   */
  public DenseSymMatrix getnResidPairs() {
    return nResidPairs;
  }
  
  /**
   * Setting number of residual pairs used to compute covariances
   * 
   * @param p_NResidPairs Number of residual pairs used to compute covariances
   */
  public void setnResidPairs( DenseSymMatrix p_NResidPairs ) {
    nResidPairs = p_NResidPairs;
  }
  
  /**
   * Getter for the distances between locations.
   * 
   * @return the distances between locations
   */
  public DenseSymMatrix getDistMat() {
    return distMat;
  }
  
  /*  Restores the covariance matrix */
  private void restoreCovarMat () {
    int nChanged = covarList.size();
    double vCovarMat [] = covarMat.getMatrix();
    for( int i = 0; i < nChanged; i++ ) {
      DIPair pair = covarList.get( i );
      double value = pair.first;
      int index = pair.second;
      // Writes each saved original back at its packed index. covarList itself is not cleared.
      vCovarMat [ index ] = value;
    }
  }
  /*    End of method restoreCovarMat   */
  
  /**
   * Restores covariance, recomputes the correlations and sends a warning.
   */
  private void reportWarn () {
    // Restoring first makes the recomputed correlations come from the original covariances,
    // without the minCorr floor.
    restoreCovarMat();
    makeCorr4EOF( covarMat, corrMat );
		STPMessageService.getIntance().sendWarningMessage( ACStemMessages.ALG_PARAMETRIC_MODEL_CHANGED_TO_EOF );
  }
  /*    End of method reportWarn   */
  
  /**
   * Transforms matH to positive definite matrix.
   * 
   * @return nDep - the number of dependent columns in matH
   */
  private int transformToPositiveDefinite()
  {
    // matH already holds the factor from lTChol here, so mEig is derived from that factor, not
    // from covarMat.
    DenseSymMatrix mEig = new DenseSymMatrix( nLocations );
    matH.copyTo( mEig );
    mEig.lTLLTrans();
    roundOffSym( mEig );
    int  maxIter = 60;
    EigenValues eig = new EigenValues( mEig, tol, maxIter );
    boolean[] changed = { false };
    double pdTol = 1.e-6;
    boolean pdResult = eig.getPDHMatrix( pdTol, matH, changed, true );
    if( !pdResult )
      throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
    // The second factorization uses a tolerance 10^4 times smaller than the first.
    double smallerTol = tol * .0001;
    double [] minDg = new double [1];
    int nDep = matH.lTChol( smallerTol, .0001, minDg, false );
    if( nDep < 0 )
  		throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      return nDep; // the number of dependent columns in this.matH

  }  /*   End of method transformToPositiveDefinite  */
  
  /**  
   * Computes the parameter eta for step 2 of the algorithm.
   * 
   * @param p_len The number of items in vectors vS, vR, vH, and vT
   * @param vS The lower-triangular part of the symmetric matrix S
   * @param vR The lower-triangular part of the symmetric matrix R
   * @param vH The lower-triangular part of the symmetric matrix H
   * @param vT The lower-triangular part of the symmetric matrix T1
   * @param p_p the parameter p
   * @param p_tol the tolerance
   * @param vEta on input - the space for two parameters of eta[]
   * @param seEta On input - the array of two elements allocated for two 
   * standard errors of eta. On output the standard errors of eta values
   * @return true if the arguments are correct, or false otherwise
   */
  private static boolean computeEta( int p_len, double [] vS , double [] vR ,
                               double [] vH , double [] vT , double p_p,
                               double p_tol, double [] vEta,
                               double [] seEta ) {

    boolean result = ( vS.length == p_len && vR.length == p_len &&
                       vH.length == p_len && vT.length == p_len && 
                       p_p >= 1. && p_p <= 2. && p_tol > 0. && 
                       vEta.length == 2 && seEta.length == 2 );
    if( result ) { 
      double [] vLNS = new double [ p_len ];
      double [] vSRT = new double [ p_len ];
      double [] vHP = new double [ p_len ];
      double [] vBT = new double [ p_len ];
      double [] vD1 = new double [ p_len ];

/*    Initialize some auxilary vectors  */    
      double sumB = 0.;
      for( int i = 0; i < p_len; i++ ) {
        // When minCorr was applied, every entry here is positive, since each raised value is
        // minCorr times two positive standard deviations. A non-positive S would make the log NaN
        // or infinite.
        vLNS[i] = Math.log( vS[i] );
        double r2 = vR[i] * vR[i];
        // For r = 0.5, b = 2*0.25/0.75, about 0.667; r = 1 or -1 divides by zero.
        double b = 2. * r2 / ( 1. - r2 );
        sumB += b;
        double t = vT[i];
        double srT = Math.sqrt( t );
        vSRT[i] = srT;
        vBT[i] = b * srT;
        vD1[i] = vBT[i] * srT;
      }
/*    The simplest case of vHP  */
      if( p_p == 1. ) {
        for( int i = 0; i < p_len; i++ ) {
          vHP[i] = vH[i];
        }
      } else if( p_p == 2. ) {
        for( int i = 0; i < p_len; i++ ) {
          vHP[i] = vH[i] * vH[i];
        }
      } else {
        for( int i = 0; i < p_len; i++ ) {
          vHP[i] = Math.pow( vH[i], p_p );
        }
      }
    
      // a scales both the matrix and the right-hand side. It cancels in vEta but doubles the
      // inverse, and so the variances read from it for seEta.
      double a = 0.5;
      double c = 1. / ( 1. + sumB );
    
/*    Compute the sums for the normal equations     */    
      double aD1a11 = prod1( p_len, vD1 );
      double aD1a12 = prod2( p_len, vD1, vHP );
      double aD1a22 = prod3( p_len, vHP, vD1, vHP );
    
      double sumBT = prod1( p_len, vBT );
      double aV2a11 = sumBT*sumBT;
      double btHP = prod2( p_len, vBT, vHP );
      double aV2a12 = sumBT*btHP;
      double aV2a22 = btHP *btHP;
    
      double aD1s1 = prod2( p_len, vD1, vLNS );
      double aD1s2 = prod3( p_len, vHP, vD1, vLNS );
      double btLNS = prod2( p_len, vBT, vLNS );
      double aV2s1 = sumBT*btLNS;
      double aV2s2 = btHP*btLNS;
    
  //    D1 - V2
      DenseSymMatrix mAVm1A = new DenseSymMatrix( 2 );
      mAVm1A.setElem( 0, 0, a*aD1a11 - a*c*aV2a11 );
      mAVm1A.setElem( 0, 1, a*aD1a12 - a*c*aV2a12 );
      mAVm1A.setElem( 1, 1, a*aD1a22 - a*c*aV2a22 );
      double [] vAVm1S = new double [2];
      vAVm1S[0] = a*aD1s1 - a*c*aV2s1;
      vAVm1S[1] = a*aD1s2 - a*c*aV2s2;
  //    Compute ( 0.5*( D1 - V2 ) )-1*( 0.5*( s - V2*e ) )
      DenseSymMatrix miAVm1A = new DenseSymMatrix( 2 );
      double diagM [] = new double[2]; diagM[0] = mAVm1A.getElem( 0, 0 );
      diagM[1] = mAVm1A.getElem( 1, 1 );
      // A singular 2x2 system throws; false is returned only for bad arguments.
      int iResM  = mAVm1A.cholInverse( diagM, p_tol, miAVm1A );
      if( iResM < 0 ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
      boolean resM = miAVm1A.computeSV( vAVm1S, vEta );
      if( ! resM ) {
        throw new ACException( ACMessages.REGR_INTERNAL_ERROR );
      }
//    The standard errors of the computed vEta 
      seEta[0] = Math.sqrt( miAVm1A.getElem( 0, 0 ) );
      seEta[1] = Math.sqrt( miAVm1A.getElem( 1, 1 ) );
    }
    return result;
  }  /*    End of function computeEta  */

  /**  
   * The sum of vector's elements
   * 
   * @param len the length of the vector
   * @param v the vector
   * @return the sum of v's elements
   */
  private static double prod1( int len, double [] v ) {
    double result = 0.;
    for( int i = 0; i < len; i++ ) {
      result += v[i];
    }
    return result;
  }
  
  /**  
   * The dot product of the two vector's
   * 
   * @param len The length of the vectors
   * @param v1 The first  vector
   * @param v2 The second vector
   * @return The dot product of v1 v2
   */
  private static double prod2( int len, double [] v1, double [] v2 ) {
    double result = 0.;
    for( int i = 0; i < len; i++ ) {
      result += v1[i]*v2[i];
    }
    return result;
  }

  /**  
   * Sum of the elementwise products of 3 vectors
   * 
   * @param len The length of the vectors v1, v2, v3
   * @param v1 The first  vector
   * @param v2 The second vector
   * @param v3 The third  vector
   * @return Sum of the elementwise products of 3 vectors
   */
  private static double prod3( int len, double [] v1, double [] v2,
                                                         double [] v3 ) {
    double result = 0.;
    for( int i = 0; i < len; i++ ) {
      result += v1[i]*v2[i]*v3[i];
    }
    return result;
  }

  /**  
   * Rounds off a double value.
   * 
   * @param val - A double value
   * @return Returns that value rounded off
   */
  private static double roundOff( double val ) {
    double result = val;
    // log10 of Integer.MAX_VALUE truncates to 9.
    final int logMaxInt = (int)Math.log10( Integer.MAX_VALUE );
    if( val != 0. ) {
      int sign = ( val > 0. ? 1 : -1 );
      double aVal = Math.abs( val );
      int iLog10 = (int) Math.log10( aVal );
/*    Scale aVal so that about logMaxInt significant digits are kept
 * before rounding    */
      double coef = Math.pow( 10., iLog10 - logMaxInt );
      double ratio = aVal / coef;
      double rounded = Math.floor( ratio + 0.5 );
      result = rounded * coef * sign;
    }
    return result;
  }
  
  /**  
   *  Rounds off the valuse of the symmetric matrix
   * 
   * @param mSym  A symmetric matrix. The result is returned in that argument.
   */
  private void roundOffSym( DenseSymMatrix mSym ) {
    double vSym[] = mSym.getMatrix();
    for( int i = 0; i < vSym.length; i++ ) {
      vSym[i] = roundOff( vSym[i] );
    }
  }
  
  private static final Logger log = Logger.getLogger( SpatialCovarStructure.class );
}  /*    End of class SpatialCovarStructure   */
