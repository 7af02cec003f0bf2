/*
 * Scores a classification ensemble by averaging the base models' category probabilities, each
 * weighted by its model's share of the total weight, and predicts the category with the highest
 * average. After super.score runs, the result is built from baseModelOutputs and baseModelWeights,
 * paired by index. Fields are written in the order prediction, confidence, probability, then one
 * value per category, with confidence and probability both set to the winning average.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.Map;
import java.util.Map.Entry;

public class WeightedAverageClassificationScorer extends MultiModelScorer
{

	public WeightedAverageClassificationScorer(MiningModel model) 
	{
		super(model);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) 
	{	
		super.score(inputRecord, isEncoded);
		OutputRecord outputRecord = getOutputRecord();
		Map<DataVal, Integer> probCatIndexes = model.getProbCatIndexes();
		double[] probs = new double[probCatIndexes.size()];
		double maxProb = 0;
		DataVal win = null;
		double totalWeight = 0;
		for (double w:baseModelWeights)
		{
			totalWeight+=w;
		}
		
		// probs[i] follows the map's entry order, and the per-category output loop repeats that
		// order. For example, weights 1 and 3 with probabilities 0.2 and 0.6 give 0.2*1/4 +
		// 0.6*3/4 = 0.5. A null field adds nothing.
		int i = 0;
		for (Entry<DataVal,Integer> entry: probCatIndexes.entrySet())
		{			
			for (int j=0;j< baseModelOutputs.size();j++)
			{
				OutputRecord baseOutput = baseModelOutputs.get(j);				
				DataVal dataVal = baseOutput.getField(entry.getValue());
				if (!dataVal.isNull())
				{
					RealVal realVal = (RealVal)dataVal;
					probs[i] += realVal.getVal() * baseModelWeights.get(j)/totalWeight;
				}				
			}
			// The strict comparison keeps the first category met on a tie, and if every average is
			// 0, win stays null.
			if (probs[i]>maxProb)
			{
				maxProb = probs[i];
				win = entry.getKey();
			}
			i++;
		}
		
		int fieldIndex = 0;
		if (model.getSettings().isOutputPrediction()|| model.getSettings().isOutputAll())
		{
			outputRecord.setField(fieldIndex++, win);
		}
		if (model.getSettings().isOutputConfidence()|| model.getSettings().isOutputAll())
		{
			outputRecord.setField(fieldIndex++, new RealVal(maxProb));
		}		
		if (model.getSettings().isOutputProbability()|| model.getSettings().isOutputAll())
		{
			outputRecord.setField(fieldIndex++, new RealVal(maxProb));
		}	
		if (model.getSettings().isOutputProbabilityCategory()|| model.getSettings().isOutputAll())
		{	
			i = 0;
			for (Entry<DataVal,Integer> entry: probCatIndexes.entrySet())
			{
				outputRecord.setField(fieldIndex++, new RealVal(probs[i]));
				i++;
			}
		}
		return outputRecord;	
	}
}
