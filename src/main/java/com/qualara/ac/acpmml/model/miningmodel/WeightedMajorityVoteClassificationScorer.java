/*
 * Scores a classification ensemble by weighted majority vote: each category collects the weights
 * of the base models whose predicted field equals it, and the heaviest category wins. Category
 * probabilities are then averaged over only the models that voted for the winner, each scaled by
 * its weight over the weight of all models. Confidence and probability both report the largest of
 * these averages. Fields are written in the order prediction, confidence, probability, then one
 * per category.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class WeightedMajorityVoteClassificationScorer extends MultiModelScorer
{

	public WeightedMajorityVoteClassificationScorer(MiningModel model) 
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
		
		Map<DataVal, Double> weightedVotes = new HashMap<DataVal, Double>();
		DataVal win = null;
		double maxProb = 0;
		double weight = 0;
		// For example, weights 2, 1 and 1 voting A, B and A give A 3 and B 1, so A wins; a tie
		// keeps the category met first.
		for(Entry<DataVal,Integer> entry: probCatIndexes.entrySet())
		{
			double num = 0;			
			for (int j=0;j< baseModelOutputs.size();j++)
			{
				OutputRecord baseOutput = baseModelOutputs.get(j);
				DataVal dataVal = baseOutput.getField(model.getPredicateIndex());
				if (dataVal!=null && entry.getKey().compareTo(dataVal)==0)
				{
					num += baseModelWeights.get(j);
				}				
			}
			if (num>maxProb)
			{	
				maxProb = num;
				win = entry.getKey();	
			}			
		}	
		for (Double w:baseModelWeights)
		{
			weight+=w;
		}
		// A total weight of 0 is replaced by 1 so the division below stays defined.
		if (weight==0)
			weight =1.0;
		
		for (int i=0;i< baseModelOutputs.size();i++)
		{
			OutputRecord baseOutput = baseModelOutputs.get(i);
			DataVal dataVal = baseOutput.getField(model.getPredicateIndex());
			
			if (dataVal!=null)
			{
				// Only models whose prediction matches the winner contribute; in the example, the
				// two A models add their probabilities times 2/4 and 1/4.
				if (dataVal.compareTo(win)==0)
				{	
					int j =0;
					for (Entry<DataVal,Integer> entry: probCatIndexes.entrySet())
					{	
						dataVal = baseOutput.getField(entry.getValue());
						
						if (!dataVal.isNull())
						{
							RealVal realVal = (RealVal)dataVal;					
							probs[j] += realVal.getVal() * baseModelWeights.get(i)/weight;
						}
						j++;
					}
				}
			}
			
			
		}
	
		maxProb = 0;
		for (double prob:probs)
		{
			if (prob>maxProb)
			{
				maxProb = prob;
			}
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
			int i = 0;
			for (Entry<DataVal,Integer> entry: probCatIndexes.entrySet())
			{
				outputRecord.setField(fieldIndex++, new RealVal(probs[i]));
				i++;
			}
		}
		return outputRecord;	
	}
	@Override
	public List<ScoreResultDescriptor> getPossibleResultDescriptors() 
	{
		return MiningModel.getPossibleResultDescriptors(model);
	}
}
