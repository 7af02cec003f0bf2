package com.qualara.ac.acregres.modeltests;

import com.qualara.ac.acbase.annotation.FromCppClass;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// This is the class implementing Type I sums of squares contrasts
/// </summary>
@FromCppClass("MCMATH_NAMESPACE::MCModelEffectTest")
public class ModelEffectTestTypeI extends BaseModelEffectTest {

	public ModelEffectTestTypeI() {
		super();
	}

	// compute the L matrix for the contrast defining model effect on demand
	// using Type I hypothesis for dealing with redundancies. This matrix is 
	// in general rectangular, and specifies the contrast defining the specified
	// term absorbing all model terms up to and including that term
	@Override
	public boolean computeEffectContrast(int ind, List<Integer> rowIndices)
	{
		// initialize return value
		boolean result = true;
		
		// error check
		if (ind < 0 || ind >= dataImpl.modelEffects.size())
		{
			result = false;
			// An out-of-range index always throws, so a false result is never returned from here.
			throw new IllegalArgumentException();
		}
		
		// extra error checking done in compute hypothesis function
		
		// initialize constants
		int nModPars = dataImpl.nParamL;
		// initialize the sweptInfo bits
		CCBitSet sweptInfo = new CCBitSet(nModPars);
		// init LMatrix
		DenseRectMatrix currLMatrix = new DenseRectMatrix();
		
		// get model's general hypothesis
		boolean res = computeFunctionsTypeI(ind, sweptInfo, currLMatrix, rowIndices); 
		// A failed extraction throws instead of returning false.
		if(!res){
			throw new ACException(ACMessages.REGR_LMATRIX_EMPTY);
		}
		
		
		// if we are working with estimates that were
		// obtained by transforming the design matrix,
		// we must also back-transform the L matrix
		if(dataImpl.settings.isTransformEffects()){
			// no transformed effects for ordinal regression intercept term
			if(ind == 0 && dataImpl.settings.getDistributionType() == DistributionType.ORDINAL)
				dataImpl.mLMatrix.clear();
			else
			{
				// get the effect index offset and number of params 
				int effBeg = 0;
				int nParam = 0;
				// The bounds were already checked at entry, so this test always holds here.
				if(ind >= 0 && ind < dataImpl.modelEffects.size()) {
					effBeg = dataImpl.vBeginEffectParams[ind];
					nParam = dataImpl.vNEffectParams[ind];
				}
				
				// L * A^-1 ==> L_k * A_k^-1 for the current model term k
				// where A_k^-1 is the back transformation for the current model term
				// and is a sub-diagonal block matrix of A^-1

				//set up the non redundant diagonal values of A for current term k
				List<Double> nonRedDiagElemInA = new ArrayList<Double>();
				// since A is diagonal only the diagonal elements nonzero elements contain the scaling
				for(int i = effBeg; i < effBeg + nParam; i++){
					// if the parameter is swept (i.e. is non-redundant) there is a scaling
					if(sweptInfo.isIn(i)){
						double val = dataImpl.typeIScaleMatrix.getElem(i, i);
						nonRedDiagElemInA.add(val);
					}
					// otherwise the value is arbitrary since it will be killed duplicating a 0 column from L
					else{
						nonRedDiagElemInA.add(1.0);
					}

					
				}
				
				// compute the product LAInv = L * A^-1
				if(dataImpl.mLMatrix.getNCols() > 0)
				{
					// This computes L times the inverse scale matrix. The result has as many rows
					// as L and as many columns as the inverse.
					DenseRectMatrix LAInv = new DenseRectMatrix(dataImpl.mLMatrix.getNRows(), dataImpl.invTypeIScaleMatrix.getNCols());
					dataImpl.mLMatrix.computeMatrixProduct(dataImpl.invTypeIScaleMatrix, LAInv);
					
					// scale LAInv for the current model effect
					// by multiplying with the non-zero scaling factor
					double[] vLAInv = LAInv.getMatrix();
					if(vLAInv.length > 0)
					{
						// This assumes row-major storage with nModPars columns and at least nParam
						// rows. For example, with nModPars 5, row 1 column 2 is element 7.
						for(int i = 0; i < nParam; i++){
							for(int j = 0; j < nModPars; j++)
							{
								// scale by the current value of nonRedDiagElemInA

								int ind1 = i * nModPars + j;
								vLAInv[ind1] = (nonRedDiagElemInA.get(i)) * vLAInv[ind1];
							}
						}
					}
					// make the return value - initialized LMatrix to the final scaled value LAInv
					dataImpl.mLMatrix = LAInv;
				}
			}
		}
		
		return result;
	}
	
	
	// get the general hypothesis sweptInfo bits and general hypothesis
	// matrix for the specified effect of the model using Type I hypothesis
	// from the internal H matrix
	private boolean computeFunctionsTypeI(int effectInd, CCBitSet sweptInfo, 
								DenseRectMatrix currLMatrix, List<Integer> rowIndices)
	{
		// error code
		int result = 0;
		if(effectInd >= 0 && effectInd < dataImpl.modelEffects.size())
		{
			// error check
			if (sweptInfo.size() != dataImpl.nParamL)
			{
				result = -1;
			}
			else
			{
				
				// number of LS parameters of the model
				
				int nModPars = dataImpl.nParamL;
				
				// first enter the model into the copy of CSSCP
				// that will generate the correct type I hypothesis
				int currSize = 0;
				if (result >= 0)
				{
					// enterEffect changes the shared SSCP matrix and returns the size; a negative
					// value is an error code.
					currSize = enterEffect(effectInd, dataImpl.mSSCPMatrix, sweptInfo);
					result = currSize;
				}
				
				// now we need to do the actual extraction
				// only go on if the size is > 0
				if (currSize > 0 && result >= 0)
				{
					// need hRowInfo bits 
					CCBitSet hRowInfo = new CCBitSet(nModPars);
					// must be of size nPar (so LMatrix conform properly)
					currLMatrix.setNRowsCols(nModPars, currSize);
					
					// the first params of this model effect 
					// and the last are given by first param and first param + numParams of model effect
					int firstPar = dataImpl.firstParams.get(effectInd);
					int nEffPars = dataImpl.nParams.get(effectInd);
					// lastPar is inclusive. For example, firstPar 3 with nEffPars 2 gives lastPar
					// 4.
					int lastPar = firstPar + nEffPars - 1;
					// we need a list keeping track of which params the functions represent
					List<Integer> currPars = new ArrayList<Integer>();
					// fill the LMatrixParams
					for (int iPar = firstPar; iPar < (firstPar + nEffPars); iPar++)
					{
						if (sweptInfo.isIn(iPar))
						{
							// Only swept parameters are listed, and each extracted column is
							// matched to one of these by position.
							currPars.add(iPar);
						}
					}
					
					// merge the swept parameters into dataImpl.sweptInfo
					for (int i=0; i<dataImpl.sweptInfo.size(); i++)
						dataImpl.sweptInfo.set(i, (dataImpl.sweptInfo.isIn(i) || sweptInfo.isIn(i)));
					
					int[] extractedCols = new int[1];
					
					// all set, get the actual H used in F tests and
					// the appropriate L matrix
					dataImpl.mSSCPMatrix.extractH(firstPar, lastPar, dataImpl.sweptInfo, currLMatrix, extractedCols, hRowInfo);
					
					// finish building the LMatrix using extracted info
					// init outer vector
					dataImpl.mLMatrix.setNRowsCols(nEffPars, nModPars);
					
					int iRow = 0;
					for (int iCol = 0; iCol < currLMatrix.getNCols(); iCol++)
					{
						dataImpl.mLMatrix.copyColToRow(currLMatrix, iCol, iRow++);
						// Indexes are 1-based and appended to the caller's list without clearing
						// it.
						rowIndices.add((currPars.get(iCol)+1));
					}
				}
			}
			
			// A size of 0 still returns true, even though L was not rebuilt.
			if (result >= 0)
				return true;
			
			return false;
		} 
		result = -1;
		// An out-of-range effect index throws instead of returning false.
		throw new IllegalArgumentException();
	}	
	
	
	
}
