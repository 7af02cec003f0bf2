/*
 * Concrete naive Bayes model that scores without collecting a second probability and describes its
 * own results. It builds a result descriptor list only when the parent supplies none. The list is
 * stored in scoreResultDescriptors, which the base class walks when writing output fields.
 */
package com.qualara.ac.acpmml.model.naivebayes;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class NaiveBayesModel extends NaiveBayesBaseModel
{

	public NaiveBayesModel(String modelName, double threshold,
			               MiningFunction functionName, String algorithmName,
			               ScoreModel parent) 
	{
		super(modelName, threshold, functionName,algorithmName,parent);
	}
	
	//----------------------------------------------------------------------
	@Override
	public Record score(Record inputRecord, boolean isEncoded) 
	{
		// A null list turns off the second-probability output of the base score.
		return score(inputRecord,isEncoded,(List<Double>) null);
	}

	//----------------------------------------------------------------------
	@Override
	protected List<ScoreResultDescriptor> getPossibleResultDescriptors()
	{
		scoreResultDescriptors = super.getPossibleResultDescriptors();
		
		// The built list orders prediction, then confidence, then one probability per target
		// category; the last two appear only for classification models.
		if(null==scoreResultDescriptors)
		{
			scoreResultDescriptors = new ArrayList<ScoreResultDescriptor>();
			Encoder targetEncoder = target.getEncoder();
			VariableStorage targetStorage = target.getStorage();
			// add prediction
			if(settings.isOutputPrediction() || settings.isOutputAll())
			{
				scoreResultDescriptors.add(
						new ScoreResultDescriptor(ScoreResultType.PredictedValue,
												  target.getName(),
												  targetStorage));
			}
					
			// add confidence
			if ((settings.isOutputConfidence() || settings.isOutputAll())
					&&
					(MiningFunction.classification == functionName))
			{
				ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(
						ScoreResultType.Confidence,
						target.getName(),targetStorage);
				scoreResultDescriptor.setTag("confidence");
				scoreResultDescriptors.add(scoreResultDescriptor);
			}
	
			// add probability
			if ((settings.isOutputProbability() || settings.isOutputAll())
					&&
					(MiningFunction.classification == functionName))
			{
				String   targetName = target.getName();
				// Adds one Probability descriptor per encoder category, each labelled with the
				// category decoded from its index, so a three-category target adds three.
				int count = targetEncoder.getNumOfCategories();
				for (int i = 0; i < count; i++)
				{
					scoreResultDescriptors.add(
							new ScoreResultDescriptor(ScoreResultType.Probability,
												      targetName, targetStorage,
												      targetEncoder.decode(i)));
				}
			}
		}
		return scoreResultDescriptors;
	}
	
	//----------------------------------------------------------------------
	@Override
	public String getSubType()
	{
		return "NAIVE_BAYES";
	}
}
