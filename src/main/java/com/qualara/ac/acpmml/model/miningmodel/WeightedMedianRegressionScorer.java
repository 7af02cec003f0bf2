/*
 * Scores a regression ensemble with the weighted median of the base models' predictions.
 * Predictions are sorted with their weights swapped alongside. The weights are then summed in that
 * order until they reach half the total, and the prediction where that happens is the result. With
 * no base-model weights, only a null prediction is written.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

public class WeightedMedianRegressionScorer extends MultiModelScorer
{

	public WeightedMedianRegressionScorer(MiningModel model) 
	{
		super(model);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) 
	{
		super.score(inputRecord, isEncoded);
		OutputRecord outputRecord = getOutputRecord();
		// No applicable segment gives a null prediction.
		if (baseModelWeights.isEmpty())
		{
			if (model.getSettings().isOutputPrediction()|| model.getSettings().isOutputAll())
			{
				outputRecord.setField(0, RealVal.makeNull());
			}
			return outputRecord;
		}
		
		double totalWeight = 0;
		for (double w:baseModelWeights)
		{
			totalWeight+=w;
		}
		
		double medWeight = totalWeight/2;
		
		//Create predict value array for all base models
		double [] predictedValues = new double[baseModelOutputs.size()];
		
		//Collect predict values of base models
		for (int j=0;j< baseModelOutputs.size();j++)
		{
			OutputRecord baseOutput = baseModelOutputs.get(j);				
			DataVal dataVal = baseOutput.getField(model.getPredicateIndex());
			// A null prediction leaves 0 in its slot.
			if (!dataVal.isNull())
			{
				RealVal realVal = (RealVal)dataVal;
				predictedValues[j] = realVal.getVal();
			}					
		}
		
		//Ordering
		double weight = 0;
		double value = 0;
		// The swap reorders baseModelWeights itself so that index i still pairs each weight with
		// its prediction.
		for (int i=0;i<predictedValues.length;i++)
		{
			for (int j=i + 1;j<predictedValues.length;j++)
			{
				if (predictedValues[i]>predictedValues[j])
				{
					value = predictedValues[i];
					predictedValues[i] = predictedValues[j];
					predictedValues[j] = value;
					weight = baseModelWeights.get(i);
					baseModelWeights.set(i,baseModelWeights.get(j));
					baseModelWeights.set(j,weight);
				}
			}
		}
		
		//Find the base model holding the weighted median
		int i = 0;
		// For example, sorted values 1, 2 and 5 with weights 1, 1 and 2 give a half of 2, reached
		// at index 1, so 2 is predicted.
		weight = baseModelWeights.get(i);
		while (weight<medWeight)
		{
			i++;
			if (i==baseModelWeights.size())
			{
				break;
			}
			weight += baseModelWeights.get(i);
		}
		// If the loop ran past the end, the last index is used.
		if (i>=baseModelWeights.size())
		{
			i = baseModelWeights.size()-1;
		}
		
		//Predict with median value
		double predicted = predictedValues[i];
		int fieldIndex = 0;
		if (model.getSettings().isOutputPrediction()|| model.getSettings().isOutputAll())
		{
			outputRecord.setField(fieldIndex++, predicted);
		}
		return outputRecord;
	}
}
