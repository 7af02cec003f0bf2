package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Combines the base models' category probabilities as a weighted median: for each category, the
 * sorted probability at which the running weight first reaches half of the weight of the models
 * that gave one.
 */
public class WeightedMedianClassificationScorer extends MultiModelScorer
{

	public WeightedMedianClassificationScorer(MiningModel model) 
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
		
		int i = 0;
		for (Entry<DataVal,Integer> entry: probCatIndexes.entrySet())
		{			
			// Each non-null probability is kept with its model's weight. A null field is left out.
			List<double[]> values = new ArrayList<double[]>();
			double totalWeight = 0;
			for (int j=0;j< baseModelOutputs.size();j++)
			{
				OutputRecord baseOutput = baseModelOutputs.get(j);				
				DataVal dataVal = baseOutput.getField(entry.getValue());
				if (!dataVal.isNull())
				{
					RealVal realVal = (RealVal)dataVal;
					values.add(new double[] {realVal.getVal(), baseModelWeights.get(j)});
					totalWeight += baseModelWeights.get(j);
				}				
			}
			// For example, probabilities 0.5, 0.75 and 0.8 with weights 1, 1 and 3 give a half of
			// 2.5, first reached at 0.8. A category with no value keeps 0.
			Collections.sort(values, (a, b) -> Double.compare(a[0], b[0]));
			double weight = 0;
			for (double[] value : values)
			{
				weight += value[1];
				if (weight >= totalWeight/2)
				{
					probs[i] = value[0];
					break;
				}
			}
			// The strict comparison keeps the first category in map order on ties. If every value
			// is 0, win stays null.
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
