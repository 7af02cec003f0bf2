package com.qualara.ac.acregres.modeltests;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acregres.RegSettings;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the main driver class for the model effect tests.
 */
@FromCppClass("MCMATH_NAMESPACE::MCModelEffectTest")
public class ModelEffectTest {
	
	private RegSettings settings							= null;
	private METDataImpl dataImpl                            = null;
	private ModelTestStats typeIModelTestStats              = null;
	private ModelTestStats typeIIIModelTestStats            = null;
	private List<BaseModelEffectTest> modelEffectTests 		= new ArrayList<BaseModelEffectTest>();
	private EffectAnalysisType testType						= EffectAnalysisType.BOTH;
	// test statistics for "corrected" model test in case redundancy is detected in X
    private ModelTestStats correctedModelTestStats          = null;
    // list of the non-redundant indexes of the model effects
    private ArrayList<Integer> indexOfModelEffect           = null;
    
	
	/**
	 * This is the full constructor; the shorter ones delegate here with defaults. The tests are
	 * created first, dataImpl is built next, and only then is dataImpl handed to each test.
	 */
	public ModelEffectTest( RegSettings settings, 
							List<ModelEffect> effects,
							List<Double> paramEstim,
							List<Integer> firstParams,
							List<Integer> nParams,
							EffectAnalysisType testType,
							DenseSymMatrix mPECovMatrix,
							DenseSymMatrix mXPrimeXInv,
							CCBitSet redundancy,
							DistributionType mType,
							int nTargetCats, 
							CCBitSet redundancyXX, 
							double df) {
						
		
		this.settings = settings;
		this.testType = testType;
		// This reads this.testType, so it has to follow the assignment above.
		createModelEffectTest();
		dataImpl = new METDataImpl(this.settings, effects, paramEstim, firstParams, nParams, mType, nTargetCats, df);
		// Without a parameter-estimate covariance matrix, only the L-matrix setup runs, using just
		// mXPrimeXInv and redundancy; redundancyXX is not passed on.
		if(mPECovMatrix != null){
	    	dataImpl.setModelTesting(mPECovMatrix, mXPrimeXInv, redundancy, redundancyXX); 
		}
		else
			dataImpl.setupForLMatrix(mXPrimeXInv, redundancy);
		// This must run after dataImpl is assigned, otherwise every test would receive null.
		setDataImp();
	}

	public ModelEffectTest( RegSettings settings, 
							List<ModelEffect> effects,
							List<Double> paramEstim,
							List<Integer> firstParams,
							List<Integer> nParams,
							EffectAnalysisType testType,
							DenseSymMatrix mPECovMatrix,
							DenseSymMatrix mXPrimeXInv,
							CCBitSet redundancy,
							DistributionType mType,
							int nTargetCats, 
							CCBitSet redundancyXX) {
		// The df defaults to -1.0.
		this(settings, effects, paramEstim, firstParams, nParams,
				testType, mPECovMatrix, mXPrimeXInv, redundancy, mType, nTargetCats, redundancyXX, -1.0);
	}

	public ModelEffectTest( RegSettings settings, 
							List<ModelEffect> effects,
							List<Double> paramEstim,
							List<Integer> firstParams,
							List<Integer> nParams,
							EffectAnalysisType testType,
							DenseSymMatrix mPECovMatrix,
							DenseSymMatrix mXPrimeXInv,
							CCBitSet redundancy,
							DistributionType mType,
							int nTargetCats) {
		this(settings, effects, paramEstim, firstParams, nParams,
				testType, mPECovMatrix, mXPrimeXInv, redundancy, mType, nTargetCats, null, -1.0);
	}
	
	public ModelEffectTest( RegSettings settings, 
							List<ModelEffect> effects,
							List<Double> paramEstim,
							List<Integer> firstParams,
							List<Integer> nParams,
							EffectAnalysisType testType,
							DenseSymMatrix mPECovMatrix,
							DenseSymMatrix mXPrimeXInv,
							CCBitSet redundancy,
							DistributionType mType) {
		// The target category count defaults to 2.
		this(settings, effects, paramEstim, firstParams, nParams,
				testType, mPECovMatrix, mXPrimeXInv, redundancy, mType, 2, null, -1.0);
	}

	public ModelEffectTest( RegSettings settings, 
							List<ModelEffect> effects,
							List<Double> paramEstim,
							List<Integer> firstParams,
							List<Integer> nParams,
							EffectAnalysisType testType,
							DenseSymMatrix mPECovMatrix,
							DenseSymMatrix mXPrimeXInv,
							CCBitSet redundancy) {
		// The distribution defaults to NORMAL.
		this(settings, effects, paramEstim, firstParams, nParams,
				testType, mPECovMatrix, mXPrimeXInv, redundancy, DistributionType.NORMAL, 2, null, -1.0);
	}

	public ModelEffectTest( RegSettings settings, 
			List<ModelEffect> effects,
			List<Double> paramEstim,
			List<Integer> firstParams,
			List<Integer> nParams,
			EffectAnalysisType testType,
			DenseSymMatrix mPECovMatrix,
			DenseSymMatrix mXPrimeXInv) {
		// No redundancy bits are passed here, so redundancy and redundancyXX are both null.
		this(settings, effects, paramEstim, firstParams, nParams,
				testType, mPECovMatrix, mXPrimeXInv, null, DistributionType.NORMAL, 2, null, -1.0);
	}

    /**
     * Returns the L matrix defining the contrast for the specified model effect
     *
     * @param ind The index of the model effect. Note that the intercept can also
     * be accessed if <code>ind</code> is 0
     * @return matrix defining contrast for model effect if found, <code>null</code> 
     * otherwise. Contrast is available only when Type III tests are computed.
     */
	
	DenseRectMatrix computeLMatrix(int ind)
    {
        // this is the returned object
        DenseRectMatrix result = null;
        
        // The contrast fills this list, but only the matrix is returned to the caller.
        List<Integer> rowIndices = new ArrayList<Integer>();
        
        // use the Type III model effect test if tests were specified for the model
        if((	testType == EffectAnalysisType.BOTH 
        	||	testType == EffectAnalysisType.TYPEIII)
        	&&	modelEffectTests != null
        	&&  modelEffectTests.size() > 0
        	&& 	modelEffectTests.get(0) != null){
        	// L is reset to 0 rows by nParamL columns before the contrast fills it. Index 0 is the
        	// Type III test for both TYPEIII and BOTH.
        	dataImpl.mLMatrix.setNRowsCols(0, dataImpl.nParamL);
        	//get the matrix representing contrast defining the model effect
        	boolean contrastFound = modelEffectTests.get(0).computeEffectContrast(ind, rowIndices);
        	// The shared dataImpl.mLMatrix itself is returned, so the next contrast or L
        	// computation overwrites what the caller holds.
        	if (contrastFound) result = dataImpl.mLMatrix;
        }

        return result;
    }

    /**
     * This method computes the tests and the main statistics for all the specified 
     * model effects and intercept test
     *
     * @return <code>true</code> if succeeded, <code>false</code> otherwise
     */
    public  boolean testModelEffect() {
    	boolean bComplete = true;
    	// After the first failure the remaining tests are skipped, although the loop still runs to
    	// the end.
    	for(int index=0; index<modelEffectTests.size(); index++){
    		if(bComplete)
    			bComplete = modelEffectTests.get(index).testModelEffect();
    	}
    	// Stats are published only when every test succeeded, so one failure leaves all getters at
    	// their earlier values.
    	if(bComplete)
    		setTestStats();
    	return bComplete;
    }
    
    /**
     * This method computes Tests Of Model Effect according to Type I tables
     *
     * @return <code>true</code> if tests have been computed, 
     * <code>false</code> otherwise
     */
    public  boolean testModelEffectTypeI(){
    	boolean bSucceeded = false; 
    	BaseModelEffectTest test = null;
		if(testType.equals(EffectAnalysisType.TYPEI)){
			test = modelEffectTests.get(0);
		}
		else if(testType.equals(EffectAnalysisType.BOTH)){
			test = modelEffectTests.get(1);
		}
		bSucceeded = test.testModelEffect();
		//set the test stats to class data 
		if(bSucceeded){
			typeIModelTestStats = test.getTestStats();
	    }
		
    	return bSucceeded;
    }
    
    /**
     * This method computes Tests Of Model Effect according to Type III tables
     *
     * @return <code>true</code> if tests have been computed, 
     * <code>false</code> otherwise
     */
    public  boolean testModelEffectTypeIII(){
    	boolean bSucceeded = false;
    	BaseModelEffectTest test = null;
		// testType must be TYPEIII or BOTH; in both cases Type III sits at index 0.
		if(testType.equals(EffectAnalysisType.TYPEIII)){
			test = modelEffectTests.get(0);
		}
		else if(testType.equals(EffectAnalysisType.BOTH)){
			test = modelEffectTests.get(0);
		}
		// A null list is not forwarded, so the test keeps its own effect indexes.
		if(indexOfModelEffect != null)
			test.setIndexOfModelEffect(indexOfModelEffect);
		bSucceeded = test.testModelEffect();
		if(bSucceeded){
			typeIIIModelTestStats = test.getTestStats();
	    }
		
    	return bSucceeded;
    }
    
    
    /**
     * This method returns the statistics representing the Test of Model Effect 
     * for the Type I sums of squares table
     *
     * @return object containing Test of Model Effect statistics for 
     * the Type I sums of squares table if requested, <code>null</code>
     * otherwise
     */
    
    public  ModelTestStats getTypeITestStats()
    {
        return typeIModelTestStats;
    }
    
    /**
     * This method returns the statistics representing the Test of Model Effect 
     * for the Type III sums of squares table
     *
     * @return object containing Test of Model Effect statistics for 
     * the Type III sums of squares table if requested, <code>null</code>
     * otherwise
     */
    
    public  ModelTestStats getTypeIIITestStats()
    {
        return typeIIIModelTestStats;
    }
       
    
    /**
     * Returns the general estimable function matrix and the non-swept params
     * of this model 
     *
     * @param gefMatrix resulting matrix
     * @param rowIndices indices for non-swept rows (i.e. model parameters)
     * @return <code>true</code> if succeeded
     */
    public  boolean getGeneralEstimableFunction(DenseRectMatrix gefMatrix, 
    											List<Integer> rowIndices) {
    	// The caller's list is emptied first, so any earlier contents are lost.
    	rowIndices.clear();
    	boolean bSucceeded = true;
        // L Matrix is transpose of H Matrix
        if(dataImpl.mHMatrix != null && dataImpl.mLMatrix != null){
	        // An H matrix with zero columns is rejected before L is overwritten.
	        if(dataImpl.mHMatrix.getNCols() == 0)
	        	throw new ACException(ACMessages.REGR_LMATRIX_EMPTY);
	        // This overwrites the shared dataImpl.mLMatrix with H transposed.
	        dataImpl.mHMatrix.copyTo(dataImpl.mLMatrix);
	        dataImpl.mLMatrix.transpose();
	        
	        int nParam = dataImpl.nParamL;
	        // Row indices are 1-based. For example, swept parameters 0 and 2 give [1, 3].
	        for(int iPar = 0; iPar < nParam; iPar++) 
	        	if(dataImpl.sweptGEFInfo.isIn(iPar))
	        		rowIndices.add(iPar + 1);
	        int nRows = dataImpl.mLMatrix.getNRows();
	        int nCols = dataImpl.mLMatrix.getNCols();
	        // The caller gets its own copy, so later changes to the shared L do not reach
	        // gefMatrix.
	        gefMatrix.resize(nRows, nCols);  // make a copy
	        dataImpl.mLMatrix.copyTo(gefMatrix);
	        return bSucceeded;
		}
        else
        	bSucceeded &= false;
		// When H or L is null this throws, so the method never returns false.
		throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
    }

    /**
     * Returns the L matrix used in the specified model effect test
     *
     * @param indexEffect index of the effect for which the hypothesis matrix is
     * specified. Note that the intercept can also be accessed if
     * the parameter is 0
     *
     * @param mLMatrix the resulting hypothesis matrix
     *
     * @param testType Type I or III hypothesis
     *
     * @param mTransformed the matrix used for covariates and factors
     * transformation. The value of <code>null</code> means no transformation.
     */
    public boolean getLMatrix(int indexEffect, 
    						  DenseRectMatrix mLMatrix,
    						  EffectAnalysisType testType,
    						  DenseRectMatrix mTransformed) {
		DenseRectMatrix outLMatrix = mLMatrix;
		// Asking for a type whose stats have not been computed throws instead of returning false.
		if (testType == EffectAnalysisType.TYPEIII) {
			if(typeIIIModelTestStats == null){
				throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
			}
			mLMatrix = typeIIIModelTestStats.getLMatrix(indexEffect);
			if(mTransformed != null){
				mLMatrix = typeIIIModelTestStats.getLMatrix(indexEffect);
			}
		} 
		else if (testType == EffectAnalysisType.TYPEI) {
			if(typeIModelTestStats == null){
				throw new ACException(ACMessages.REGR_INTERNAL_ERROR);
			}
			mLMatrix = typeIModelTestStats.getLMatrix(indexEffect);
			if(mTransformed != null){
				// The back-transformed L is kept in dataImpl.originalLMatrix.
				dataImpl.originalLMatrix = new DenseRectMatrix();  // save the original
				int nEffectRows = mLMatrix.getNRows();
				dataImpl.originalLMatrix.resize(nEffectRows, mLMatrix.getNCols() );
				// reverse transformation to get the L matrix I: LD=LAB => L = LAB*DaI
				//transform and reverse the matrix 
				int nRows = mTransformed.getNRows();
				DenseRectMatrix invA = new DenseRectMatrix(nRows,nRows);
				getInvTransformedA(mTransformed, invA);
				//get the first param index in extended row
				int indexP = dataImpl.firstParams.get(indexEffect);
				//get the diagonal scaling matrix
				DenseRectMatrix diagonalM = new DenseRectMatrix(nEffectRows,nEffectRows);
				for (int i = 0; i < nEffectRows; i++) {
					// The scaling uses the transform's diagonal entries for this effect's
					// parameters. For example, with firstParams 3 and 2 rows, it is diag(T[3][3],
					// T[4][4]).
					diagonalM.setElem(i, i, mTransformed.getElem(indexP, indexP));
					indexP++;
				}
				//compute the product
				DenseRectMatrix tempM = new DenseRectMatrix(nEffectRows,nRows);
				// The result is diag * L * invA. If either product fails, the method returns false
				// and originalLMatrix holds a partial result.
				if( diagonalM.computeMatrixProduct(mLMatrix, tempM) && 
					tempM.computeMatrixProduct(invA, dataImpl.originalLMatrix)){
					//get the result
					mLMatrix = dataImpl.originalLMatrix;
				}
				else{ return false;}
			}
		} 
		else {
			// NONE type 
			return false;
		}
		outLMatrix.resize(mLMatrix.getNRows(), mLMatrix.getNCols());
		mLMatrix.copyTo(outLMatrix);
	
		return true;
	}
    
    /**
     * Returns the test stats for the corrected model tests given a linear 
     * independent set of covariate/classification columns
     *
     * @param mTransformed the transformation matrix
     *
     * @return test stats for the corrected intercept and model test 
     */
    
    public ModelTestStats getCorrectedModelTestStats(DenseRectMatrix mTransformed) {
    	// this function computes test statistics for corrected model and intercept tests on demand
	    // wrt the case workspace's linear independent set of covariates and classifications
    	
        // if the corrected model test stats were already computed, just return them
        if (correctedModelTestStats != null) return correctedModelTestStats;
        // reverse transform the H contrast matrix
        backTransformHMatrix(mTransformed); //mutates local mHMatrix
    	// The result is cached after the first success, so the mTransformed passed on later calls
    	// has no effect. If the contrast fails, null is returned and nothing is cached.
    	if(computeModelContrast()){
    		// expand if for categorical target models
    		expandLMatrix();
            DenseRectMatrix mFullRankLMat = new DenseRectMatrix();
    		// extract full rank from L matrix to get the non-redundant contrast
            int vSize = Math.max(dataImpl.mLMatrix.getNRows(),dataImpl.mLMatrix.getNCols());
    		// The array is sized to max(rows, cols) so it can hold any rank, and it is not read
    		// afterwards.
    		int[] vNonRedunIndices = new int[vSize]; // not really needed
    		dataImpl.mLMatrix.extractFullRank( dataImpl.tol,
    											  mFullRankLMat,
    											  vNonRedunIndices, 
    											  true);
            // need to allocate a new test stats
            correctedModelTestStats = new ModelTestStats();
            dataImpl.modelTests.computeModelTest(mFullRankLMat, correctedModelTestStats);
    	}
        return correctedModelTestStats;
    }
    
    /**
     * Sets the scale matrix info centering and standardizing categorical/
     * covariates.
     *
     * @param centeringVals matrix containing centering values for 
     * rows corresponding to continuous variables. Note that ordering
     * of the variables is based on the model definition for each block.
     * @param scalingVals matrix containing scaling values for 
     * rows corresponding to continuous variables. Note that ordering
     * of the variables is based on the model definition for each block.
     */
    public  void setScaleValues(double[] centeringVals, 
            					   double[] scalingVals) {
        dataImpl.setScaleValues(centeringVals, scalingVals);
    }
 
	
	// creates the concrete model effect tests for the requested hypothesis type
	private  void createModelEffectTest(){
		// NONE leaves the list empty, so every index-based lookup would fail for it.
		if(this.testType != EffectAnalysisType.NONE){
			switch (this.testType) {
				case TYPEI:
					modelEffectTests.add(new ModelEffectTestTypeI());
					break;
				case TYPEIII:
					modelEffectTests.add(new ModelEffectTestTypeIII());
					break;
				case BOTH:
					// Type III has to be added first to match the index convention. Control then
					// falls into default, which only breaks.
					modelEffectTests.add(new ModelEffectTestTypeIII());
					modelEffectTests.add(new ModelEffectTestTypeI());
				
				default:
					break;
			}
		}
	}

	private  void setDataImp(){
		for(int index = 0; index<modelEffectTests.size(); index++){
			modelEffectTests.get(index).setDataImp(dataImpl);
		}
	}
	
	private  void setTestStats(){
		switch(this.testType){
			case NONE:
				break;
			case TYPEI:
				typeIModelTestStats = modelEffectTests.get(0).getTestStats();
				break;
			case TYPEIII:
				typeIIIModelTestStats = modelEffectTests.get(0).getTestStats();
				break;
			case BOTH:
				typeIModelTestStats = modelEffectTests.get(1).getTestStats();
				typeIIIModelTestStats = modelEffectTests.get(0).getTestStats();
				break;
		}
	}


	// builds the L Matrix used in subsequent model tests from the columns
    // of the H matrix, skipping the intercept column
    // returns true if computations were successful and false otherwise
    private  boolean computeModelContrast(){
    	boolean bSuccess = true;
    	if(dataImpl.mHMatrix != null && dataImpl.mLMatrix != null){
    		int iCol = 0;
    		int nCols = dataImpl.mHMatrix.getNCols();
    		// Column 0 of H is skipped when there is an intercept, so L gets one row fewer than H
    		// has columns.
    		if(dataImpl.intercept){
    			iCol = 1;
    			nCols--;
    		}
    		// L is sized (H columns minus intercept) by (H rows). For example, a 5x5 H with an
    		// intercept gives a 4x5 L. Row k of L is column k+1 of H.
    		dataImpl.mLMatrix.setNRowsCols(nCols, dataImpl.mHMatrix.getNRows());
    		int iRow = 0;
    		while(iCol < dataImpl.mHMatrix.getNCols()){
    			dataImpl.mLMatrix.copyColToRow(dataImpl.mHMatrix, iCol, iRow++);
    			iCol++;
    		}
    	}
    	else bSuccess = false;
    	return bSuccess;
    }
  
    /**
     * Expands the L matrix for categorical ordinal or nominal targets
     * Note that if the model is binary nominal, then no expansion is performed because
     * the expanded ordinal and nominal matrices coincide
     */
    private  void expandLMatrix(){
    	if(dataImpl.mLMatrix == null)
    		return; 
        // For nominal targets, nCats - 1 copies are placed on a block diagonal. For example,
        // following the formula above, 3 categories turn a 2x4 L into 4x8.
        if(dataImpl.modelType == DistributionType.NOMINAL) {
            // duplicate the rows for each category of target except that of the reference category
            // L<nParams(M-1)> =  C_(M-1) kron L<nParams>
        	int nCats = dataImpl.nTargetCats;
        	DenseRectMatrix outExpandMatrix = new DenseRectMatrix();
        	dataImpl.mLMatrix.createBlockDiagonal(nCats - 1, outExpandMatrix);
            outExpandMatrix.copyTo(dataImpl.mLMatrix); 
        }
        else if (dataImpl.modelType == DistributionType.ORDINAL) {
        	 // if a term T<.> is estimable the new term with expanded matrix
        	 //is also estimable ordinal case
            // L<nParams,M-1> = L<nParams> diag(1_(M-1)) augmented with (M-2) zero columns
            // on the right
        	int col = dataImpl.mLMatrix.getNCols();
        	int row = dataImpl.mLMatrix.getNRows();
        	// For ordinal targets, nTargetCats - 2 columns are added. With 2 categories none are
        	// added; with 4 categories two are added.
        	int extraCols = dataImpl.nTargetCats - 2;
        	DenseRectMatrix outExpandMatrix = new DenseRectMatrix(row, col + extraCols);
        	dataImpl.mLMatrix.shiftColumns(extraCols, outExpandMatrix);
            outExpandMatrix.copyTo(dataImpl.mLMatrix); 
        }
    }
    
    private boolean backTransformHMatrix(DenseRectMatrix mTransformed){
    	// A null transform means no transformation, and H is left unchanged.
    	if(mTransformed == null)
    		return false;
    	// transform and reverse the matrix // L*A H = L*A B invA M
		int nRows = mTransformed.getNRows();
		//extract inverse transformation from original matrix A
		DenseRectMatrix invA = new DenseRectMatrix(nRows,nRows);
		getInvTransformedA(mTransformed, invA);
		//holds the intermediate product
		DenseRectMatrix tempH = new DenseRectMatrix(nRows,nRows);
		//compute the product
		if(mTransformed.computeMatrixProduct(dataImpl.mHMatrix, tempH) && 
			tempH.computeMatrixProduct(invA, dataImpl.mHMatrix))
			return true;
		return false;
    }
    
    private void getInvTransformedA(DenseRectMatrix mTransformed, DenseRectMatrix invA){
    	//get the inverse transformation
		int nRows = mTransformed.getNRows();

        // initialize the inverse transformation matrix
        if (invA.getNRows() != nRows)
            invA.resize(nRows, nRows);

        // This assumes mTransformed is in the same order as the 
        // <see cref= "MCGWSegment"/>,
        // but the print solution for contained design segments is the same.


        double[] firstRow = mTransformed.getRow(0);

        // Only the diagonal and row 0 of invA are written. Each diagonal entry gets 1/d_i, and row
        // 0 gets -a_0i/d_i. For example, d_i = 2 and a_0i = 4 give invA[i][i] = 0.5 and invA[0][i]
        // = -2.
        double diag = 0.0;
        for (int i = 0; i < nRows; i++)
        {
            // must be non zero, ie revertable
            diag = mTransformed.getElem(i, i);
            // A zero diagonal entry leaves that entry and its row-0 entry unset.
            if (diag != 0.0)
            {
                diag = 1.0 / diag;
                invA.setElem(i, i, diag); //this is the diagonal
                if (i != 0) invA.setElem(0, i, -diag * firstRow[i]);
            }
            // else=> singular design matrix
        }
    }
    
    // sets up model effects info for filling L matrices for estimable functions
    // parameters that are not set if the transformation matrix is empty 
    // this functionality is need to reverse the transformation when forming the final RegTestStats
    
    /**
     * Sets the offsets and the scale parameters required to
     * correct the effect L matrices for the Type I test.
     * Note: these parameters require EffectTest of Type : TYPEI
     *
     * @param typeIScaleMatrix the scale matrix obtained using a type I 
     * hypothesis after performing swept operator on  the CSSCP matrix for
     * the single analysis settings
     *
     * @param invTypeIScaleMatrix the inverse of the typeI scale mattrix
     *
     * @param vBeginEffectParams vector containing offsets for the 
     * nEffectParameters for a particular effect
     *
     * @param vNEffectParams the number of model parameters for types
     */
    public  void setModelEffectInfo(DenseRectMatrix typeIScaleMatrix,
            						   DenseRectMatrix invTypeIScaleMatrix, 
            						   int[] vBeginEffectParams, 
            						   int[] vNEffectParams){
        if(vBeginEffectParams.length == dataImpl.modelEffects.size()){
        	int nNEffect = vNEffectParams.length;
        	int nBegin = vBeginEffectParams.length;
        }
        
        dataImpl.typeIScaleMatrix = typeIScaleMatrix;
        dataImpl.invTypeIScaleMatrix = invTypeIScaleMatrix;
        dataImpl.vBeginEffectParams = vBeginEffectParams;
        dataImpl.vNEffectParams = vNEffectParams;
    }

    /**
     * Sets the indexes of model effects that are non-redundant in the model
     *
     * @param indexes indexes of the non-redundant model effects
     */
    public  void setIndexOfModelEffect(ArrayList<Integer> indexes){
    	// The list is stored by reference and only read by testModelEffectTypeIII.
    	indexOfModelEffect = indexes;
    }
}
