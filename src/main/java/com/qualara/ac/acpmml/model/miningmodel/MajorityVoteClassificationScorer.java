/*
 * Chooses a category by majority vote of the base models' predicted values, then derives
 * confidence and per-category probabilities. Votes are counted per category in an
 * insertion-ordered map, so ties resolve by the category order of probCatIndexes. If any model
 * that voted lacks a probability for its predicted category, the probabilities become vote shares.
 * Otherwise a tie for most votes is broken by the voters' mean probability, and category
 * probabilities are averaged over the models that predicted the winner.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class MajorityVoteClassificationScorer extends MultiModelScorer {

	/**
	 * Constructor for a scorer of the given mining model.
	 * 
	 * @param model
	 */
	public MajorityVoteClassificationScorer(MiningModel model) {
		super(model);
	}

	/**
	 * Score the record by majority vote of the base models.
	 * 
	 * @param inputRecord
	 * @return Scored Record.
	 */
	@Override
	public Record score(Record inputRecord, boolean isEncoded) {

		super.score(inputRecord, isEncoded);

		final OutputRecord record = getOutputRecord();

		final Map<DataVal, Integer> probCatIndexes = model.getProbCatIndexes();

		double[] probs = new double[probCatIndexes.size()];
		Map<DataVal, Double> voteMap = new LinkedHashMap<DataVal, Double>();
		List<DataVal> vWin = new ArrayList<DataVal>();
		boolean missingProb = false;
		DataVal win = null;
		double max = 0;
		double maxProb = 0.0;

		for (Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {

			// Every category starts at 0, so the later lookups never return null.
			voteMap.put(entry.getKey(), 0.0);

			for (int j = 0; j < baseModelOutputs.size(); j++) {

				final OutputRecord baseOutput = baseModelOutputs.get(j);

				DataVal dataVal = baseOutput.getField(model
						.getPredicateIndex());

				// A vote counts when the base model's predicted value at the predicate index
				// compares equal to this category.
				if (dataVal != null
						&& entry.getKey().compareTo(dataVal) == 0) {

					Double value = voteMap.get(entry.getKey());
					voteMap.put(entry.getKey(), value + 1.0);

					dataVal = baseOutput.getField(probCatIndexes.get(entry
							.getKey()));

					// Only voters are checked, so a missing probability for a category the model
					// did not predict does not switch the result to vote shares.
					if (!missingProb && ScoreUtils.isMissing(dataVal)) {
						missingProb = true;
					}

				}

			}

			Double value = voteMap.get(entry.getKey());

			// The strict comparison keeps the first category in map order when vote counts tie;
			// with no votes at all, win stays null.
			if (value > max) {
				max = value;
				win = entry.getKey();
			}

		}

		if (missingProb) {

			// if we have any missing probabilities, divide all by number of base
			// models

			int i = 0;
			for (Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {

				// Example: four base models voting A, A, A, B give probabilities 0.75 and 0.25,
				// and maxProb 0.75.
				probs[i] = voteMap.get(entry.getKey()) / baseModelOutputs.size();
				i++;

			}

			maxProb = max / baseModelOutputs.size();

		} else {

			// Collects every category whose vote count equals the maximum; the equality compares
			// the unboxed Double with max.
			for (Entry<DataVal, Double> entry : voteMap.entrySet()) {
				if (entry.getValue() == max) {
					vWin.add(entry.getKey());
				}
			}

			if (vWin.size() > 1) {

				int i = 0;
				for (DataVal winValue : vWin) {

					double prob = 0.0;
					double count = 0.0;

					for (int j = 0; j < baseModelOutputs.size(); j++) {

						final OutputRecord baseOutput = baseModelOutputs
								.get(j);

						DataVal dataVal = baseOutput.getField(model
								.getPredicateIndex());

						if (dataVal != null && winValue.compareTo(dataVal) == 0) {
							dataVal = baseOutput.getField(probCatIndexes
									.get(winValue));

							prob += ((RealVal) dataVal).getVal();
							count++;
						}

					}

					// This is the mean probability that the voters for this tied category gave it;
					// only a strictly larger mean replaces the winner, so otherwise the earlier
					// tied category stays.
					prob = prob / count;

					if (prob > maxProb) {
						maxProb = prob;
						win = vWin.get(i);
					}

					i++;

				}

			}

			// Keeps the divisor below nonzero; with no votes win is null, so no probability is
			// added and every entry stays 0.
			if (max == 0) {
				max = 1.0;
			}

			int i = 0;

			for (i = 0; i < baseModelOutputs.size(); i++) {

				final OutputRecord baseOutput = baseModelOutputs.get(i);

				int j = 0;

				for (Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {

					DataVal dataVal = baseOutput.getField(model
							.getPredicateIndex());

					if (dataVal != null && win != null && win.compareTo(dataVal) == 0) {

						dataVal = baseOutput.getField(entry.getValue());

						// Each winning voter's probability for every category is divided by the
						// winner's vote count: two voters for A with A/B probabilities 0.8/0.2 and
						// 0.6/0.4 give 0.7 and 0.3.
						probs[j] += ((RealVal) dataVal).getVal() / max;

					}

					j++;

				}

			}

			// maxProb becomes the larger of the tie-break mean, if one was computed, and the
			// highest averaged category probability.
			for (double prob : probs) {

				if (prob > maxProb) {
					maxProb = prob;
				}

			}

		}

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

			int i = 0;
			for (Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {
				record.setField(fieldIndex++, new RealVal(probs[i]));
				i++;
			}

		}

		return record;
	}

	/**
	 * Get possible result descriptors from the model depending on its output
	 * settings.
	 * 
	 * @return Possible descriptors.
	 */
	@Override
	public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
		List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

		// Descriptors are added in the same order and under the same settings as the fields
		// written by score, so their positions match.
		if (model.getSettings().isOutputPrediction()
				|| model.getSettings().isOutputAll()) {

			result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue,
					model.getTarget().getName(), model.getTarget().getStorage()));
			
		}

		if (model.getSettings().isOutputConfidence()
				|| model.getSettings().isOutputAll()) {

			ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(
					ScoreResultType.Confidence, model.getTarget().getName(),
					model.getTarget().getStorage());

			scoreResultDescriptor.setTag("confidence");

			result.add(scoreResultDescriptor);
		}

		if (model.getSettings().isOutputProbability()
				|| model.getSettings().isOutputAll()) {
			result.add(new ScoreResultDescriptor(ScoreResultType.Probability,
					model.getTarget().getName(), model.getTarget().getStorage()));
		}

		if (model.getSettings().isOutputProbabilityCategory()
				|| model.getSettings().isOutputAll()) {

			// Adds one probability descriptor per category, carrying that category value.
			for (int i = 0; i < model.getCategories().length; i++) {

				result.add(new ScoreResultDescriptor(ScoreResultType.Probability,
						model.getTarget().getName(), model.getTarget()
								.getStorage(), model.getCategories()[i]));
			}

		}

		return result;
	}

}
