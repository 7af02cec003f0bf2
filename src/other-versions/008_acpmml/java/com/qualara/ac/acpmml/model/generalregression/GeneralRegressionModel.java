/*
 * Base class for general regression scoring models. It holds the fitted coefficients, the design
 * matrix that maps predictors to parameters, the parameter covariance matrix and the factor
 * settings, all filled in through setters. finishSetup decides how missing inputs and missing
 * factor levels are handled, builds the encoded record and allocates a reusable predictor buffer,
 * then completes the design matrix. Subclasses score a record by encoding it, copying predictor
 * values with convertRecordToPredictor, expanding them into sparse parameter indices and values,
 * and combining those with the coefficients through XMultiplyBeta. The setters must run before
 * finishSetup, and finishSetup must succeed before any conversion.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class GeneralRegressionModel extends BaseModel {
	public String copyright() {	
		return "Copyright Example Corp. 2011";
	}
	protected int parameterCount = 0;
	protected ArrayList<Integer> factorList = null;
	protected HashMap<Integer, DenseRectMatrix> contrastMatricesMap = null;
	/**
	 * Keyed by factor index; each inner map gives the category index for a category value.
	 */
	protected HashMap<Integer, HashMap<DataVal, Integer>> factorToCategoryIndicesMap = null; 
	protected LiteDesignMatrix ppMatrix;
	protected DenseSymMatrix PCovMatrix;
	/**
	 * Package-private; scoring reads row 0 as the coefficient vector, indexed by parameter
	 * position.
	 */
	double[][] betaArray;
	protected int targetVariableIndex;
	protected GeneralRegressionModelType type;
	
	protected double modelDF;
	/**
	 * Missing-factor handling is enabled only when this flag is true and factorList is non-null
	 * and non-empty.
	 */
	protected boolean isAllowMissingFactors = true;
	/**
	 * Parallel sparse-row buffers, one filled design row at a time; they stay null in this class
	 * until a subclass allocates them.
	 */
	protected int[] indexes_X;
	protected double[] values_X;
	
	public GeneralRegressionModel(ScoreModel parent) {
		super(parent);
	}
	
	public void setModelType(GeneralRegressionModelType type) {
		this.type = type; 
	}
	
	public GeneralRegressionModelType getModelType() {
		return this.type;
	}
	
	public void setModelDF(double modelDF) {
		this.modelDF = modelDF;
	}
	
	public double getModelDF() {
		return this.modelDF;
	}
	
	public void setAllowMissingFactors(boolean allowMissingFactors) {
		this.isAllowMissingFactors = allowMissingFactors;
	}
	
	public boolean isAllowMissingFactors() {
		return this.isAllowMissingFactors;
	}
	
	public void setTargetVariableIndex(int index) {
		this.targetVariableIndex = index;
	}
	
	public int getTargetVariableIndex( ) {
		return this.targetVariableIndex;
	}
	
	public void setFactorList( ArrayList<Integer> factorList) {
		this.factorList = factorList;
	}
	public ArrayList<Integer> getFactorList() {
		return this.factorList;
	}
	public LiteDesignMatrix getPPMatrix() {
		return this.ppMatrix;
	}
	public void setPPMatrix( LiteDesignMatrix PPMatrix) {
		this.ppMatrix = PPMatrix;
	}
	
	public DenseSymMatrix getPCovMatrix() {
		return this.PCovMatrix;
	}
	public void setPCovMatrix(DenseSymMatrix PCovMatrix) {
		this.PCovMatrix = PCovMatrix;
	}
	public void setBetaArray(double[][] betaArray) {
		this.betaArray = betaArray;
	}
	@Override
	public boolean finishSetup() {
		if(super.finishSetup()) {
			// input handle check
			boolean isHandleMissing = false;
			// The loop stops at the first predictor whose encoder has a missing-value replacement;
			// for example, with three predictors where only the second has one, the third is never
			// checked.
			for (Variable variable : this.getPredictors()) {
				DataVal dataVal = variable.getEncoder().getMissingValueReplacement();
				if(null != dataVal) {
					isHandleMissing = true;
					break;
				}
			}
			
			//output handle check
			boolean isHandelFactorMissing = false;
			// An empty factor list disables missing-factor handling even when it is allowed.
			if(null != this.factorList && this.factorList.size() >0 && this.isAllowMissingFactors) {
				isHandelFactorMissing = true;
			}
			if(null != this.ppMatrix){
				// The flag is set before completeMatrix further down, so completion already sees
				// it.
				this.ppMatrix.setAllowMissingFactors(isHandelFactorMissing);
			}
			this.encodedRecord = new EncodedRecord(this.getPredictors(), isHandleMissing, false,
					isHandelFactorMissing);
			// Sized once to the predictor count and reused by every convertRecordToPredictor call.
			this.predictors = new double[this.getPredictors().size()];
		} else {
			return false;
		}
		
		if(null != this.ppMatrix) {
			this.ppMatrix.completeMatrix();    
		}
		return true;
	}
	
	/**
	 * Sparse dot product where indexes and values are parallel arrays of equal length and beta is
	 * indexed by parameter position. For example, indexes {0,3}, values {1.0,2.5} and beta[0]=0.5,
	 * beta[3]=2.0 give 0.5*1.0 + 2.0*2.5 = 5.5; empty arrays give 0.0.
	 */
	public static double  XMultiplyBeta(int[] indexes, double[] values, double[] beta) {
		double sum  = 0.0;
		for (int i = 0; i < indexes.length; i++) {
			sum += beta[indexes[i]] * values[i];
		}
		return sum;
	}
	
	public HashMap<Integer, DenseRectMatrix> getContrastMatricesMap() {
		return contrastMatricesMap;
	}
	public void setContrastMatricesMap(HashMap<Integer, DenseRectMatrix> map) {
		this.contrastMatricesMap = map;
	}
	/*
	 * Begin for Generalized Linear Regression Model, empty implements 
	 */
	public void setTargetReferenceCategory(String category){}
	public String getTargetReferenceCategory() { return null; }

	
	/**
	 * In this class these offset, link, trials and distribution accessors discard their arguments
	 * and return fixed values (false, 0, 0.0, -1 or null), so a getter reflects a set value only
	 * where a subclass overrides the pair.
	 */
	public boolean isUseOffsetVariable(){ return false; }
	public void setUseOffsetVariable(boolean tag){ }
	public void setOffsetVariableIndex(int index){ }
	public int getOffsetVariableIndex() { return 0;}
	
	public void setUseOffsetValue( boolean useOffsetValue ){}
	public void setOffsetValue(double offsetValue){}
	public double getOffsetValue(){ return 0.0; }
	public LinkFunctionType getLinkFuncType(){ return null; }
	public void setLinkFuncType(LinkFunctionType type){ }
	
	public void setLinkParameter(double param){}
	public double getLinkParameter(){ return 0.0; }
	
	public void setTrialsVariableIndex(int index){}
	public int getTrialsVariableIndex(){ return -1; }
	
	public void setTrialsValue(int value){}
	public int getTrialsValue(){ return 0; }
	
	public DistributionType getDistributionType(){ return null; }
	public void setDistributionType(DistributionType type){}

	public void setDisttributionParameter( double param){}
	public double getDisttributionParameter(){ return 0.0; }
	
	public void setCumulativeLinkFunctonType(LinkFunctionType type){}
	public LinkFunctionType getCumulativeLinkFunctonType(){ return null;}
	
	public boolean isUseTrialsVariable(){ return false; }
	public void setUseTrialsVariable(boolean useTrialsVariable){}
	
	public boolean isUseTrialsValue(){ return false; }
	public void setUseTrialsValue(boolean useTrialsValue){}
	/*
	 * End for Generalized Linear Regression Model, empty implements 
	 */
	
	protected double[] predictors;
	protected EncodedRecord encodedRecord ;
	/**
	 * Copies each predictor's value from the encoded record, looked up by its value index, into
	 * the shared buffer in predictor order. It returns null at the first missing value, leaving
	 * the buffer partly overwritten. The returned array is the same field each time and is
	 * overwritten by the next call.
	 */
	protected double[] convertRecordToPredictor(double[] record){
		List<Variable> predictorList = this.getPredictors();
		int i = 0;
		for (Variable pred : predictorList) {
			int index = pred.getValueIndex();
			if (MissingValue.isMissing(record[index])) {
				return null;
			}
			predictors[i] = record[index];
			i ++;
		}
		return predictors;
	}
	//for valid input factor in design matrix
	public HashMap<Integer, HashMap<DataVal, Integer>> getFactorToCategoryIndicesMap() {
		return factorToCategoryIndicesMap;
	}
	public void setFactorToCategoryIndicesMap( HashMap<Integer, HashMap<DataVal, Integer>> map) {
		factorToCategoryIndicesMap = map;
	}
	
	public void setParameterCount(int n) {
		this.parameterCount  = n;
	}
	
	public int getParameterCount() {
		return this.parameterCount;
	}
	
	public ModelType getType() {
		return ModelType.GeneralRegressionModel;
	}

	/**
	 * Returns the shared output record with all fields cleared; scoring uses it when a record
	 * cannot be scored.
	 */
	public Record getOutputRecordWihtMissingValue()
	{
		OutputRecord outputRecord = getOutputRecord(); 
		outputRecord.clear();
		return outputRecord;
	}	
}
