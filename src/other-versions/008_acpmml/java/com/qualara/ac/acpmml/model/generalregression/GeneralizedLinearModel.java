/*
 * Scores one record with a generalized linear model. score encodes the input, copies the predictor
 * values, expands them into a sparse design row, adds an offset to the coefficient product, and
 * applies the inverse link scaled by a trials count. For classification it splits that result into
 * two category probabilities. It then writes output fields in the same order that
 * getPossibleResultDescriptors declares them. finishSetup sizes the sparse-row buffers, which
 * every score call shares and overwrites, so calls on one instance must not overlap.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeneralizedLinearModel extends GeneralRegressionModel {
	public String copyright() {	
		return "Copyright Example Corp. 2011";
	}
	protected LinkFunctionType linkFuncType;
	protected double linkParameter;

	/**
	 * Defaults to -1 and is read only when useTrialsVariable is true.
	 */
	protected int trialsVariableIndex = -1;
	protected boolean useTrialsVariable = false;
	protected int trialsValue;
	protected boolean useTrialsValue = false;
	protected DistributionType distributionType;
	protected double distParameter;
	protected int offsetVariableIndex;
	protected boolean useOffsetVariable = false;
	protected double offsetValue;
	protected boolean useOffsetValue = false;
	/**
	 * Chooses which of the two categories receives the inverse-link result as its probability.
	 */
	boolean targetCategoryTag = false;
	
	public GeneralizedLinearModel(ScoreModel other) {
		super(other);
	}

	public Record score(Record inputRecord, boolean isEncoded) {
		double[] record = encodedRecord.encode(inputRecord, isEncoded);
    	
		double result = Double.NaN;
		List<Variable> predictorList = this.getPredictors();
		double[] predictors = convertRecordToPredictor(record);
		// A missing predictor value yields the cleared output record instead of a score.
		if (null == predictors) {
			return getOutputRecordWihtMissingValue();
		}
		// expandRowX fills indexes_X and values_X for this record; a false return also yields the
		// cleared output.
		if(!this.ppMatrix.expandRowX(predictors, indexes_X, values_X)) {
			return getOutputRecordWihtMissingValue();
		}
		
		double offsetAmount;
		offsetAmount = 0.0;
		// The offset variable is read from the raw input record, not the encoded one. When both
		// offset flags are set, the fixed value checked next overrides it.
		if(this.useOffsetVariable) {
			Variable offsetVariable = predictorList.get( this.offsetVariableIndex);
			int valueIndex = offsetVariable.getValueIndex();
			DataVal offset = inputRecord.getField( valueIndex);
			offsetAmount = ACUtils.doubleValue(offset);
		}
		if(this.useOffsetValue) {
			offsetAmount = offsetValue;
		}
		
		double trialsAmount;
		trialsAmount = 1.0;
		// Trials default to 1.0, leaving the result unscaled. When both trials flags are set, the
		// fixed trials value overrides the variable's value.
		if(this.useTrialsVariable) {
			Variable trialsVariable = varList.getVar( this.trialsVariableIndex);
			int valueIndex = trialsVariable.getValueIndex();
			DataVal trials = inputRecord.getField( valueIndex);
			trialsAmount = ACUtils.doubleValue(trials);
		}
		if(this.useTrialsValue) {
			trialsAmount = this.trialsValue;
		}
		
		double linkParam = 0.0;
		// A negative binomial link paired with a negative binomial distribution takes the
		// distribution parameter, odds-power and power links take linkParameter, and every other
		// link gets 0.0.
		if(LinkFunctionType.NEG_BINOMIAL == this.linkFuncType && DistributionType.NEG_BINOMIAL == this.distributionType) {
			linkParam  = this.distParameter;
		}
		if(LinkFunctionType.ODDS_POWER == this.linkFuncType || LinkFunctionType.POWER == this.linkFuncType) {
			linkParam = this.linkParameter;
		}
		double linearPredictor;
		// The linear predictor is the coefficient product plus the offset; for example, a product
		// of 0.5 with offset 1.0 gives 1.5, and the result is the inverse link at 1.5 times the
		// trials amount.
		linearPredictor = XMultiplyBeta(indexes_X, values_X, betaArray[0]);
		linearPredictor += offsetAmount;
		LinkFunction linkfunction = LinkFunctionFactory.createLinkFunction(this.linkFuncType, linkParam);
		result = linkfunction.getInverseValue( linearPredictor) * trialsAmount;
		
		
		// For non-classification functions both probabilities stay 0.0, so predictedCategoryIndex
		// stays 0.
		double[] probabilities = new double[2];
		int predictedCategoryIndex = 0;
		MiningFunction function = getFunctionName();
		if (MiningFunction.classification == function) {
			// With the tag set, a result of 0.7 gives {0.3, 0.7} and predicts category 1. Because
			// the comparison below is strict, a result of exactly 0.5 predicts category 0.
			if (this.targetCategoryTag) {
				probabilities[1] = result;
				probabilities[0] = 1 - result; 		
			} else {
				probabilities[0] = result;
				probabilities[1] = 1 - result; 			
			}
		}
		if( probabilities[1] > probabilities[0] ) {
			predictedCategoryIndex = 1;
		}
		 

		// Fields are written in the order prediction, confidence, the two probabilities, then
		// standard error. Each is written only when its setting is on, so this order must match
		// getPossibleResultDescriptors.
		OutputRecord outputRecord = getOutputRecord();
		int index = 0;
		if ((settings.isPrediction() || settings.isOutputAll()) && MiningFunction.classification == function) {
			// The predicted category index is turned back into the target's category value by its
			// encoder.
			DataVal predictedVal = target.getEncoder().decode(predictedCategoryIndex);
		    outputRecord.setField(index++, predictedVal);
		} else if (settings.isPrediction() || settings.isOutputAll()) {
			outputRecord.setField(index++, result);
		}       
		 
	    if ((settings.isConfidence() || settings.isOutputAll()) && MiningFunction.classification == function) {   
	    	// Confidence is the probability of the chosen category.
	    	outputRecord.setField(index++,(double)probabilities[predictedCategoryIndex]);
	    }
	    if ((settings.isProbability() || settings.isOutputAll()) && MiningFunction.classification == function) {
	    	outputRecord.setField(index++, (double) probabilities[0]);
	    	outputRecord.setField(index++, (double) probabilities[1]);
	    }
	    // parameters with a zero coefficient do not contribute to the standard error
	    for (int i = 0; i < indexes_X.length; i++) {
			if(0.0 == betaArray[0][indexes_X[i]] ) {
				values_X[i] = 0.0;
			}
	     }
	    
    	double standardError = 0.0;
	    if((settings.isStandardDeviation() || settings.isOutputAll()) && MiningFunction.regression == getFunctionName() && null != PCovMatrix) {
	    	// Forms the quadratic form of the sparse design row with the covariance matrix; its
	    	// square root is the standard error, produced only for regression with a covariance
	    	// matrix set.
	    	standardError =  PCovMatrix.computeVSV(indexes_X, values_X);
    		standardError = Math.sqrt(standardError);    		
    		outputRecord.setField(index++, standardError); 
		}

		return outputRecord;	
	}
	
	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

		Encoder targetEncoder = target.getEncoder();
		VariableStorage targetStorage = target.getStorage();

		if (settings.isPrediction() || settings.isOutputAll()) {
			MiningFunction function = getFunctionName();
			if (function == MiningFunction.regression) {
				result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue,
						target.getName(), VariableStorage.Real));
			} else {
				result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue,
						target.getName(), targetStorage));
			}
		}

		MiningFunction function = getFunctionName();
		if ((settings.isConfidence() || settings.isOutputAll()) && MiningFunction.classification == function) { 
			result.add(new ScoreResultDescriptor(ScoreResultType.Confidence,
					target.getName(), targetStorage));
		}

		if ((settings.isProbability() || settings.isOutputAll()) && MiningFunction.classification == function) {
			String targetName = target.getName();
			int count = targetEncoder.getNumOfCategories();
			for (int i = 0; i < count; ++i) {
				result.add(new ScoreResultDescriptor(ScoreResultType.Probability,
						targetName, targetStorage, targetEncoder.decode(i)));
			}
		}
		if((settings.isStandardDeviation() || settings.isOutputAll() ) && MiningFunction.regression == getFunctionName() && null != PCovMatrix) {
			ScoreResultDescriptor des = new ScoreResultDescriptor(ScoreResultType.StandardError,
					target.getName(), VariableStorage.Real);
			// The standard error descriptor also carries the tag stddev.
			des.setTag("stddev");
			result.add(des);
		}

		return result;
	}

	@Override
	public boolean finishSetup() {
		// getPPMatrix is dereferenced here, so a design matrix must be set before setup. Both
		// buffers are sized to its number of effects.
		if(super.finishSetup()) {
			
			int size = this.getPPMatrix().getNEffects();
			this.indexes_X = new int[size];
			this.values_X = new double[size];
			return true;
		}
		return false;
	}
	
	//for valid input factor in design matrix
	@Override
	public HashMap<Integer, HashMap<DataVal, Integer>> getFactorToCategoryIndicesMap() {
		return factorToCategoryIndicesMap;
	}
	@Override
	public void setFactorToCategoryIndicesMap( HashMap<Integer, HashMap<DataVal, Integer>> map) {
		factorToCategoryIndicesMap = map;
	}
	
	@Override
	public ModelType getType() {
		return ModelType.GeneralRegressionModel;
	}

	/**
	 * Reports which of the two categories receives the inverse-link result.
	 */
	public boolean isTargetCategoryTag() {
		return targetCategoryTag;
	}
	public void setTargetCategoryTag(boolean targetCategoryTag) {
		this.targetCategoryTag = targetCategoryTag;
	}
	/**
	 * The reference category is not stored, and the getter below always returns null.
	 */
	@Override
	public void setTargetReferenceCategory(String category) {
	}
	
	@Override
	public String getTargetReferenceCategory() {
		return null;
	}
	
	@Override
	public boolean isUseOffsetVariable(){ return useOffsetVariable; }
	
	@Override
	public void setUseOffsetVariable(boolean tag){ useOffsetVariable = tag; }
	
	@Override
	public void setOffsetVariableIndex(int index){ offsetVariableIndex = index; }
	
	@Override
	public int getOffsetVariableIndex() { return offsetVariableIndex;}
	@Override
	public void setUseOffsetValue(boolean useOffsetValue){ this.useOffsetValue = useOffsetValue; }
	
	@Override
	public void setOffsetValue(double offsetValue){ this.offsetValue = offsetValue;}
	@Override
	public double getOffsetValue(){ return this.offsetValue; }
	
	@Override
	public LinkFunctionType getLinkFuncType(){ return linkFuncType; }
	@Override
	public void setLinkFuncType(LinkFunctionType type){ linkFuncType = type; }
	
	@Override
	public void setLinkParameter(double param){ linkParameter = param; }
	
	@Override
	public double getLinkParameter(){ return linkParameter; }
	
	@Override
	public void setTrialsVariableIndex(int index){ trialsVariableIndex = index; }
	@Override
	public int getTrialsVariableIndex(){ return trialsVariableIndex; }
	
	@Override
	public void setTrialsValue(int value){ trialsValue = value; }
	@Override
	public int getTrialsValue(){ return trialsValue; }
	
	@Override
	public DistributionType getDistributionType(){ return distributionType; }
	@Override
	public void setDistributionType(DistributionType type){ distributionType = type; }
	
	@Override
	public void setDisttributionParameter( double param){ distParameter = param; }
	@Override
	public double getDisttributionParameter(){ return distParameter; }
	
	@Override
	public boolean isUseTrialsVariable(){ return useTrialsVariable; }
	@Override
	public void setUseTrialsVariable(boolean useTrialsVariable){ this.useTrialsVariable = useTrialsVariable; }
	@Override
	public boolean isUseTrialsValue(){ return useTrialsValue; }
	@Override
	public void setUseTrialsValue(boolean useTrialsValue){ this.useTrialsValue = useTrialsValue; }
	
	@Override
	public String getSubType() {
		return "GZLR";
	}
}
