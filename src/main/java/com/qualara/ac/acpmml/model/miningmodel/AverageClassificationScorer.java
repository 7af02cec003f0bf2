/*
 * Averages the per-category probabilities reported by the base models of a mining model and
 * outputs the most probable category. For each category it reads every base output at that
 * category's field index, adds the non-null values divided by the base-model count, and tracks the
 * highest average. It then fills the output record in a fixed order: prediction, confidence,
 * probability and per-category probabilities, each only if enabled in the settings.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.Map;
import java.util.Map.Entry;

public class AverageClassificationScorer extends MultiModelScorer {

	/**
	 * Constructor for a scorer of the given mining model.
	 * 
	 * @param model
	 */
	public AverageClassificationScorer(MiningModel model) {
		super(model);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {

		// Called first, because the loops below read baseModelOutputs.
		super.score(inputRecord, isEncoded);

		final OutputRecord record = getOutputRecord();

		final Map<DataVal, Integer> probCatIndexes = model.getProbCatIndexes();

		double[] probs = new double[probCatIndexes.size()];
		double maxProb = 0.0;
		DataVal win = null;

		int count = 0;
		int i = 0;

		for (Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {

			for (int j = 0; j < baseModelOutputs.size(); j++) {

				final OutputRecord baseOutput = baseModelOutputs.get(j);

				DataVal dataVal = baseOutput.getField(entry.getValue());

				if (!dataVal.isNull()) {

					final RealVal realVal = (RealVal) dataVal;

					// A null value adds nothing but still counts in the divisor: three base models
					// giving 0.9, 0.6 and null average to (0.9 + 0.6) / 3 = 0.5.
					probs[i] += realVal.getVal() / baseModelOutputs.size();

				}

			}

			// The strict comparison keeps the earlier category on a tie; if every average is 0,
			// win stays null and maxProb stays 0.
			if (probs[i] > maxProb) {
				maxProb = probs[i];
				win = entry.getKey();
			}

			i++;

		}

		// Positions shift with the settings: with prediction off and confidence on, confidence is
		// written to field 0.
		int fieldIndex = 0;

		if (model.getSettings().isOutputPrediction()
				|| model.getSettings().isOutputAll()) {
			record.setField(fieldIndex++, win);
		}

		if (model.getSettings().isOutputConfidence()
				|| model.getSettings().isOutputAll()) {
			record.setField(fieldIndex++, new RealVal(maxProb));
		}

		if (model.getSettings().isOutputProbability()
				|| model.getSettings().isOutputAll()) {
			record.setField(fieldIndex++, new RealVal(maxProb));
		}

		if (model.getSettings().isOutputProbabilityCategory()
				|| model.getSettings().isOutputAll()) {

			i = 0;
			for (Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {
				record.setField(fieldIndex++, new RealVal(probs[i]));
				i++;
			}

		}

		return record;
	}

}
