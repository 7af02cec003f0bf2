/*
 * Picks the category to which any single base model gave the highest probability. Each category's
 * score is the largest non-null value among the base outputs at its probability index, and the top
 * score wins. When several categories share that score, the winner is the one for which the most
 * base models reported exactly that value. Scores are written as they are, so they need not sum to
 * 1.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MaxClassificationScorer extends MultiModelScorer {

	/**
	 * Constructor for a scorer of the given mining model.
	 * 
	 * @param model
	 */
	public MaxClassificationScorer(MiningModel model) {
		super(model);
	}

	@Override
	public Record score(Record inputRecord, boolean isEncoded) {

		super.score(inputRecord, isEncoded);

		final OutputRecord record = getOutputRecord();

		final Map<DataVal, Integer> probCatIndexes = model.getProbCatIndexes();

		double[] probs = new double[probCatIndexes.size()];
		List<DataVal> vWin = new ArrayList<DataVal>();
		DataVal win = null;
		double maxProb = 0.0;

		int i = 0;

		for (Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {

			double prob = 0.0;

			for (int j = 0; j < baseModelOutputs.size(); j++) {

				final OutputRecord baseOutput = baseModelOutputs.get(j);

				DataVal dataVal = baseOutput.getField(entry.getValue());

				// Values not above the running maximum are ignored, so a category that no base
				// model rates above 0 scores 0.
				if (dataVal != null && ((RealVal) dataVal).getVal() > prob) {

					prob = ((RealVal) dataVal).getVal();

				}

			}

			probs[i] = prob;

			if (prob > maxProb) {
				maxProb = prob;
				win = entry.getKey();
			}

			i++;

		}

		i = 0;

		for (Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {
			// Exact equality gathers every category tied at maxProb.
			if (probs[i] == maxProb) {
				vWin.add(entry.getKey());
			}
			i++;
		}

		// Example: models giving A/B as 0.9/0.1 and 0.4/0.9 tie A and B at 0.9. Each has one model
		// at 0.9, and because the vote count must be strictly greater, A, found first, wins.
		if (vWin.size() > 1) {

			int maxVote = 0;
			for (DataVal winValue : vWin) {

				double prob = 0.0;
				int vote = 0;

				for (OutputRecord baseOutput : baseModelOutputs) {

					DataVal dataVal = baseOutput.getField(probCatIndexes
							.get(winValue));

					if (dataVal != null && ((RealVal) dataVal).getVal() == maxProb) {
						vote++;
					}

				}

				if (vote > maxVote) {
					maxVote = vote;
					win = winValue;
				}

			}

		}

		// Field order matches the other classification scorers: prediction, confidence,
		// probability, then each category's score.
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
