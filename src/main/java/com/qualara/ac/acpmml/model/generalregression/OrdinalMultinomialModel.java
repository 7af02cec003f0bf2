/*
 * Scores one input record with an ordinal (cumulative-link) multinomial regression and writes the
 * predicted category, its probability and the per-category probabilities. The record is encoded
 * and expanded into effect indexes and values in `indexes_X`/`values_X`. Each category's linear
 * predictor combines its own intercept from `betaArray[0]` with slopes from `betaArray[1]` that
 * all categories share, plus an offset. The inverse link turns these cumulative values into
 * category probabilities. `setCumulativeLinkFunctonType` must be called before `finishSetup`,
 * which sizes the buffers and builds the link function that `score` then reuses on every call.
 */
package com.qualara.ac.acpmml.model.generalregression;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.i18n.Messages;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.linkfunctions.LinkFunction;
import com.qualara.ac.acregres.linkfunctions.LinkFunctionFactory;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class OrdinalMultinomialModel extends MultinomialModel {
	private static final Logger LOGGER = Logger.getLogger(OrdinalMultinomialModel.class);

	public boolean isOrdinalSignChanged() {
		return ordinalSignChanged;
	}

	public void setOrdinalSignChanged(boolean ordinalSignChanged) {
		this.ordinalSignChanged = ordinalSignChanged;
	} 

	/**
	 * Column of the expanded effect row that holds the intercept; -1 matches no column, so every
	 * effect then uses a shared slope.
	 */
	protected int interceptIndex = -1;
	private boolean ordinalSignChanged = true;
    
	public OrdinalMultinomialModel(ScoreModel other)
	{
		super(other);
	}
	
	@Override
	public Record score(Record inputRecord, boolean isEncoded) {
		double maxProb = 0.0;
		int maxProbIndex = -1;
		List<Variable> predictorList = getPredictors(); 
		int targetCategoryCount = this.getTargetCategoryCount();
		
		// encode the record
		double[] record = encodedRecord.encode(inputRecord, isEncoded);
		// A null result or a failed expansion yields an output record of missing values instead of
		// an exception.
		double[] predictors = convertRecordToPredictor(record);
		if(null == predictors) {
			LOGGER.error("Scoring for ordinalMultinomial : fail to convert input record to predictors.");
			return this.getOutputRecordWihtMissingValue();
		}
		if (ppMatrix.expandRowX(predictors, indexes_X, values_X) == false) {
			LOGGER.error("Scoring for ordinalMultinomial : ExpandRowX() return false!");
			return this.getOutputRecordWihtMissingValue();			
		}

		// get the values of offset variable
		double offsetTerm = 0.0;
		// The offset is read from the raw input record at the variable's value index, not from the
		// encoded array.
		if (useOffsetVarialbe) {
			Variable offsetVariable  = predictorList.get(offsetVariableIndex);
			int valueIndex = offsetVariable.getValueIndex();
			DataVal offset = inputRecord.getField(valueIndex);
			offsetTerm = ACUtils.doubleValue(offset);
		}
		
		if (!useOffsetVarialbe)
			offsetTerm = this.offsetValue; // without an offset variable the fixed offset value is used
		
		int missingCategory = -1;
		double beta = 0.0, x = 0.0;
		int index = 0;
		for (int category = 0; category < targetCategoryCount; ++category) {
			y[category] = 0.0;
			// A category with a missing intercept is taken as the open-ended last category, and
			// its `y` stays 0.0.
			if (MissingValue.isMissing(betaArray[0][category])) {
				missingCategory = category;
			} else {
				for (int i = 0; i < indexes_X.length; i++) {
					index = indexes_X[i];
					x = values_X[i];
					// In the intercept column the category's own threshold is used; every other
					// column takes its shared coefficient, indexed by effect index.
					if (this.getInterceptIndex() == index)
						beta = betaArray[0][category];
					else
						beta = betaArray[1][index];
					
					y[category] += x * beta;
				}
				y[category] += offsetTerm;
			}
		}

		
		// The last category found with a missing intercept must be the final category; if no
		// category has one, `missingCategory` stays -1 and this throws as well.
		if(missingCategory != targetCategoryCount-1)
		{
			throw new ACException(Messages.MISSING_TARGET_CATEGORY_NOT_THE_LAST_ONE);		
		}
		// compute probability.
		probability[0] = linkFunc.getInverseValue(y[0]);
		maxProb = probability[0];
		maxProbIndex = 0;

		// Each middle probability is the difference of adjacent cumulative values. For example,
		// with three categories, F(y0)=0.2 and F(y1)=0.7 give 0.2, 0.5 and then 0.3 for the last
		// category, so index 1 is predicted.
		for (int j = 1; j < targetCategoryCount - 1; j++) {
			probability[j] = linkFunc.getInverseValue(y[j]) - linkFunc.getInverseValue(y[j - 1]);
			if (maxProb < probability[j]) {
				maxProb = probability[j];
				maxProbIndex = j;
			}
		}
		probability[missingCategory] = 1 - linkFunc.getInverseValue(y[missingCategory - 1]);
		if (maxProb < probability[missingCategory]) {
			maxProb = probability[missingCategory];
			maxProbIndex = missingCategory;
		}

		// set result
		OutputRecord outputRecord = this.getOutputRecord();
		index = 0;        
        // Fields are written in the same order `getPossibleResultDescriptors` declares them:
        // prediction, confidence, then one probability per category.
        if (settings.isPrediction() || settings.isOutputAll())
        {
        	DataVal predictedVal = target.getEncoder().decode(maxProbIndex);
        	outputRecord.setField(index++, predictedVal);
        }
        if (settings.isConfidence() || settings.isOutputAll())
        {
        	outputRecord.setField(index++, maxProb);
        }
        if (settings.isProbabilityCategory() || settings.isOutputAll())
        {
        	for (int categoryIndex = 0; categoryIndex < targetCategoryCount; categoryIndex++)
        	{
        		outputRecord.setField(index++, probability[categoryIndex]);
        	}
        }
 
		return outputRecord;
	}
	
    @Override
    public void setCumulativeLinkFunctonType(LinkFunctionType type)
    {
    	this.cumulativeLinkType = type;
    }
    
    @Override
    public LinkFunctionType getCumulativeLinkFunctonType()
    {
    	return this.cumulativeLinkType;
    }
    
    protected LinkFunctionType cumulativeLinkType;
    
	public int getInterceptIndex() {
		return interceptIndex;
	}

	public void setInterceptIndex(int index) {
		this.interceptIndex = index;
	}

	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> descriptors = new ArrayList<ScoreResultDescriptor>();
        String targetName = target.getName();
        VariableStorage targetStorage = target.getStorage();
        Encoder targetEncoder = target.getEncoder();
        
        if (settings.isPrediction() || settings.isOutputAll())
        {
        	descriptors.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, targetName, targetStorage)); 
        }
        
        if (settings.isConfidence() || settings.isOutputAll()) {
            descriptors.add(new ScoreResultDescriptor(ScoreResultType.Confidence, targetName,
                    VariableStorage.Real));
        }
        
        if (settings.isProbabilityCategory() || settings.isOutputAll()) {
            // category probability
            // the probability of the missing category is the last one.
            for(int i=0; i<betaArray[0].length; ++i) {
                DataVal dv = targetEncoder.decode(i);
                descriptors.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName,
                        VariableStorage.Real, dv));
            }
        }
        
        return descriptors;
	}
	
	@Override
	public String getSubType() {
		return "OR";
	}

	@Override
    public int getTargetCategoryCount() 
	{
		int targetCategoryCount  = 0;
		Encoder targetEncoder = this.getTarget().getEncoder(); 
		// Without a value list the encoder's categories exclude the implicit last category, so one
		// is added.
		if(targetEncoder.hasValueList())
		{
			targetCategoryCount  = targetEncoder.getNumOfCategories();
		}
		else // missing categoy 
		{
			targetCategoryCount = targetEncoder.getNumOfCategories() + 1;
		}
	    return targetCategoryCount;
	}
	
	LinkFunction linkFunc = null;

	@Override
	public boolean finishSetup() {
		if(super.finishSetup())
		{
			// The buffers are sized to the number of effects so `expandRowX` can fill them in
			// place.
			int size = this.getPPMatrix().getNEffects();
			indexes_X = new int[size];
			values_X = new double[size];
			int targetCategoryCount = this.getTargetCategoryCount();
			probability = new double[targetCategoryCount];
			y = new double[targetCategoryCount];
			// The link function is built once here from `cumulativeLinkType`, so a type set after
			// setup has no effect on scoring.
			linkFunc = LinkFunctionFactory.createLinkFunction(cumulativeLinkType, 0d);
			return true;
		}
		return false;
	}
	
	@Override
	public String copyright() 
	{
		return "Copyright Example Corp. 2011";
	}
}
