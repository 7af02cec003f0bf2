/*
 * Holds a naive Bayes model and scores a record by multiplying each target category's smoothed
 * prior by the per-predictor likelihoods, normalizing the products and choosing the most probable
 * category. Priors come from the target value counts of bayesOutput, and each setPredCounts or
 * setTargetValueStats call appends one likelihood table to fPredictors. The first score call
 * computes the priors and runs finishSetup before anything else. Results go either straight to the
 * prediction, confidence and probability slots or, when output fields are defined, through
 * handleOutput driven by scoreResultDescriptors.
 */
package com.qualara.ac.acpmml.model.naivebayes;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.common.OutputField;
import com.qualara.ac.acpmml.common.ResultFeature;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.ScoreRecord;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public abstract class NaiveBayesBaseModel extends BaseModel
{

	protected List<BayesInput> bayesInputs = new ArrayList<BayesInput>();
	protected BayesOutput bayesOutput;
	protected double threshold;
	protected EncodedRecord encodedRecord;
	/**
	 * Smoothed prior of each target category, indexed like the target value counts and filled by
	 * computeTargetProbabilities.
	 */
	protected double [] fTargetProbs;
	/**
	 * One likelihood table per predictor in registration order; entry i is applied to predictor
	 * value i in computePXYPY.
	 */
	protected List<NBayesInputBase> fPredictors = new ArrayList<>();
	/**
	 * Set after the first score call so that priors and setup run only once.
	 */
	private boolean fDoneWithTargetProb = false;
	protected List<ScoreResultDescriptor> scoreResultDescriptors = null;
		
	//----------------------------------------------------------------------
	public NaiveBayesBaseModel(String modelName,double threshold,MiningFunction functionName,
			                                 String algorithmName,ScoreModel parent)
	{
		super(parent);
		this.modelName = modelName;
		this.threshold = threshold;
		this.functionName = functionName;	
		this. algorithmName = algorithmName;	
	}
	
	//----------------------------------------------------------------------
	public Record score(Record inputRecord, boolean isEncoded, List<Double> secondProb) 
	{
		if (!fDoneWithTargetProb)
		{
			computeTargetProbabilities();
			finishSetup();
			fDoneWithTargetProb = true;
		}
		
		boolean isSL = false;
		// When secondProb is given, it is emptied and later receives the normalized probability of
		// category index 1, or NaN when all products are 0.
		if (secondProb != null)
		{
			secondProb.clear();
			isSL = true;
		}
	    inputRecord = super.score(inputRecord,isEncoded);
	    
		double[] record = encodedRecord.encode(inputRecord,isEncoded);
		double[] predictors = convertRecordToPredictor(record);
		
		if(null == predictors)
		{
			outputRecord.clear();
			return outputRecord;
		}
		
		//counts the number of valid value
		int nValid = countValidValue(record);

		int numOutputs = getNumOfCategories(); 

		//Compute the probabilities		
		double[] outProbabilities = new double[numOutputs];
		ArrayUtils.copy(outProbabilities, fTargetProbs);

		// With no valid encoded value, the priors are returned unchanged; otherwise each product
		// is divided by their sum, so products 0.02 and 0.06 give 0.25 and 0.75.
		if (nValid > 0)
		{
		   double[] products = ArrayUtils.newArray(0.0, numOutputs);
		   int k;
		   double denominator = 0;
		   for (k = 0; k < numOutputs; k ++)
		   {
			   	products[k] = computePXYPY(predictors, k);
			   	denominator += products[k];
		   }

		   for (k = 0; k < numOutputs; k ++)
		   {
		   		outProbabilities[k] = products[k] / denominator;
		   }
		   
		   if (isSL)
		   {
		       if (denominator == 0.0)
			      secondProb.add(Double.valueOf(Double.NaN));
		       else
		          secondProb.add(Double.valueOf(products[1] / denominator));
		   }
		}

		// Computes the consequent.
		double maxValue = outProbabilities[0];
		// ties collects every index sharing the current maximum by exact equality, and a new
		// maximum clears it, so winner is always the first entry of ties.
		List<Integer> ties = new ArrayList<Integer>();
		ties.add(0);
		int winner = 0;
		for (int i = 1; i < outProbabilities.length; i++) 
		{
			if (outProbabilities[i] == maxValue)
			{
				ties.add(i);
			}
			else if (outProbabilities[i] > maxValue)
			{
				maxValue = outProbabilities[i];
				winner = i;   
				ties.clear();
				ties.add(i);
			}
		}
		
		if (ties.size()>1)
		{
			//If more than one category has the highest probability, select
			//the one with the highest target value count.
			List<TargetValueCount> fTargetCounts = 
					            bayesOutput.getTargetValueCounts();
			int maxCount = (int)fTargetCounts.get(winner).getCount();
			// Equal counts keep the earlier tied category; counts are truncated to int.
			for (int j = 1; j < ties.size(); j ++)
			{
			   int tie = ties.get(j);
			   int count = (int)fTargetCounts.get(tie).getCount();
			   if (count > maxCount)
			   {
				   winner = tie;
				   maxCount = count;
			   }
			}
		}
		
		DataVal constWinCateg = categories[winner];
		// With no output fields defined, confidence and per-category probabilities are set only
		// for classification models.
		if (output == null)
		{
			// set prediction, confidence and probability
			if(settings.isOutputPrediction() || settings.isOutputAll())
			{
				outputRecord.setPrediction(constWinCateg);
			}
			
			if ((settings.isOutputConfidence() || settings.isOutputAll())&&
				(MiningFunction.classification == functionName))
			{
				outputRecord.setConfidence(outProbabilities[winner]);
			}
			
			if ((settings.isOutputProbability() || settings.isOutputAll())&&
	   		     (MiningFunction.classification == functionName))
			{
			   for (int ic = 0; ic < outProbabilities.length; ic ++)
			   {
				   outputRecord.setProbability(categories[ic], outProbabilities[ic]);
			   }
			} 
		} else
		{
			handleOutput(inputRecord, constWinCateg);
		}

		return outputRecord;	
	}
	
	//----------------------------------------------------------------------
	private void handleOutput(Record inputRecord, DataVal predictedValue)
	{
		// Walks scoreResultDescriptors and pairs descriptor n with output variable n. fieldIndex
		// advances only when a value is written, so an Extended descriptor with another feature
		// leaves no gap. In nested-reference mode each value is also copied into the output fields
		// record, and the field's value index is set past the input fields, to
		// inputRecord.getNumFields() + n.
		int descriptorIndex = 0;
    	int fieldIndex = 0;
    	ScoreRecord outputFieldRecord = null;
    	
    	if (null!=output && output.isNestedReference())
    	{
    		output.setInputRecode(inputRecord);
    		outputFieldRecord = output.getOutputFieldsRecord();
    	}
    	
    	for (ScoreResultDescriptor descriptor: scoreResultDescriptors)
    	{
    		ScoreResultType type = descriptor.getResultType();
    		OutputField field = (OutputField)output.getVar(descriptorIndex);
    		switch (type)
    		{
    		case PredictedValue:
    			{
    				outputRecord.setField(fieldIndex++, predictedValue);
    				if (null!=output && output.isNestedReference())
    				{
    					int valIndex = inputRecord.getNumFields() + descriptorIndex;
    					field.setValueIndex(valIndex);
    					outputFieldRecord.setField(descriptorIndex, predictedValue);
    				}
    			}
    			break;
    		case Extended:
    			{
    				String extendedType = descriptor.getExtendedType();
        			ResultFeature feature = ResultFeature.fromString(extendedType);
        			if (null != feature)
        			{
        				switch (feature)
        				{
        				case transformedValue:
        					{
        						DataVal transValue = null;
        	    				if(output.isNestedReference())
        	    				{
        	    					// Nested-reference values are computed from the chained
        	    					// record, and others from the input record.
        	    					transValue = field.getValue(output.getChainedRecord());
        	    					outputFieldRecord.setField(descriptorIndex, transValue);
        	    					int valIndex = inputRecord.getNumFields() + descriptorIndex;
        	    					field.setValueIndex(valIndex);
        	    				}
        	    				else
        	    				{
        	    					transValue = field.getValue(inputRecord);
        	    				}
        	    				outputRecord.setField(fieldIndex++, transValue);
        					}
        					break;
        				default:
        					break;
        				}
        			}
    			}
    			break;
			default:
				// Any result type other than a predicted value or an extended one is rejected as
				// an internal error.
				throw new ACException(ACMessages.INTERNAL_ERROR);
    		}
    		descriptorIndex++;
    	}
	}
	
	//----------------------------------------------------------------------
	private double computePXYPY(double[] x, int k)
	{
	   // Returns the unnormalized prior times likelihoods for category k. A continuous predictor
	   // uses its raw value. A categorical one uses its code rounded to the nearest integer, so
	   // 2.0 reads entry 2, and a missing or negative code skips its factor, leaving the product
	   // unchanged.
	   double result = fTargetProbs[k];
	   for (int i = 0; i < fPredictors.size(); i ++)
	   {
		   NBayesInputBase predictor = fPredictors.get(i);
		   if (predictor.isContinuous())
		   {
			   result *= predictor.getProbability(x[i], k);
		   }
		   else
		   {
			   if (!MissingValue.isMissing(x[i]) && x[i] > -0.5)
			   {
				   int inpi = (int)(x[i]+0.5);
				   result *= predictor.getProbability(inpi , k);
			   }
		   }
	   }

	   return result;
	}
	
	//----------------------------------------------------------------------
	public int getTargetCategoriesNum()
	{
		return target.getEncoder().getNumOfCategories();
	}

	//----------------------------------------------------------------------	
	protected void computeTargetProbabilities()
	{
		// Index m of the count list is treated as category m of categories, both here and in the
		// tie-break during scoring, so the two must share one order.
		List<TargetValueCount> fTargetCounts = bayesOutput.getTargetValueCounts();
		int numCats = fTargetCounts.size();
		fTargetProbs = ArrayUtils.newArray(0.0, numCats);

		// threshold doubles as the additive smoothing constant; a threshold of 0 gives plain
		// frequencies.
		double lambda = this.threshold;
		// Smoothed prior of (count + t)/(total + numCats*t). For example, with t = 0.01 and counts
		// 30 and 70, the first prior is 30.01/100.02, which is about 0.3000.
		double numRecs = 0;
		for (int m = 0; m < numCats; m ++)
		{
			numRecs += (int)fTargetCounts.get(m).getCount();
		}
		for (int m = 0; m < numCats; m ++)
		{
			int count = (int)fTargetCounts.get(m).getCount();
			fTargetProbs[m] = ((double)count + lambda)/(numRecs + numCats * lambda);				
		}
	}
	
	//----------------------------------------------------------------------
	public void setPredCounts(List<PairCounts> allPairCounts)
	{
		// Each call appends one predictor, so calls must follow the order of getPredictors() for
		// computePXYPY to pair each value with its table.
		NBayesInputBase inpCounts = new NBayesInputBase();
		inpCounts.setup(this.threshold, allPairCounts, this);
		fPredictors.add(inpCounts);
	}
	
	//----------------------------------------------------------------------
	public void setTargetValueStats(List<TargetValueStat> allDistribution)
	{
		NBayesInputBase inpCounts = new NBayesInputBase();
		inpCounts.setup(this.threshold, allDistribution);
		fPredictors.add(inpCounts);
	}
	
	//----------------------------------------------------------------------
	@Override
	public boolean finishSetup()
	{
		// Missing, outlier and factor-missing handling are switched on before the EncodedRecord is
		// built, and nothing is built if the parent setup returns false.
		if (super.finishSetup())
		{
			missingOutlierHandler.setHandleMissing(true).setHandleOutlier(true)
		            .setHandleFactorMissing(true);
			encodedRecord = new EncodedRecord(getPossiblePredictors(),missingOutlierHandler);
			return true;
		}
		return false;
	}
		
	//----------------------------------------------------------------------
	private int getNumOfCategories() 
	{
		return categories.length;	
	}
	
	//----------------------------------------------------------------------
	private int countValidValue(double [] record) 
	{
		int count = 0;	
		for (int i=0;i< record.length;i++)
		{
			// Negative and NaN entries are not counted.
			if (record[i]>=0)
				count++;
		}
		return count;
	 }
	
	//----------------------------------------------------------------------
	protected double[] convertRecordToPredictor(double [] record)
	{
		int i = 0;
		List<Variable> predictorList= getPredictors();
		double [] predictors = new double [predictorList.size()];
		// Predictor i is read at its own value index or, when a BayesInput of the same name has a
		// derived field, at that field's index; a missing value becomes NaN.
		for ( Variable pred : predictorList )
		{
			if (MissingValue.isMissing(record[pred.getValueIndex()]))
			{
				predictors[i] = Double.NaN;
			}
			else
			{
				//Get derived field
				TransformVar derivedField = getDerivedField(pred);
				if (derivedField!=null)
				{
					pred = derivedField;
				}
				
				int index = pred.getValueIndex();						
				predictors[i] = record[index];
			}
			i++;
		}
		return predictors;
	}
	
	//----------------------------------------------------------------------
	private TransformVar getDerivedField(Variable pred)
	{
		// The first BayesInput with a matching field name supplies the result.
		for (BayesInput bayesInput: bayesInputs)
		{
			if (pred.getName().equals(bayesInput.getFieldName()))
				return bayesInput.getDerivedField();
		}
		return null;
	}
	
	//----------------------------------------------------------------------
	@Override
	public ModelType getType() 
	{
		return ModelType.NaiveBayesModel;
	}

	//----------------------------------------------------------------------
	public void addBayesInput(BayesInput bayesInput)
	{
		bayesInputs.add(bayesInput);	
	}
	
	//----------------------------------------------------------------------
	public void setBayesOutput(BayesOutput bayesOutput)
	{
		this.bayesOutput = bayesOutput;	
	}
}
