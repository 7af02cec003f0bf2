/*
 * Combines the class probabilities of the segment models that fire for a record by taking, for
 * each category, the median across those models, and predicts the category with the highest
 * median. The base class score runs first and fills baseModelOutputs. The model's probCatIndexes
 * gives each category's field position in a base output. Output fields are written under the same
 * settings and in the same order that getPossibleResultDescriptors lists them, so the two must
 * change together.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MedianClassificationScorer extends MultiModelScorer {
    public MedianClassificationScorer(MiningModel model) {
        super(model);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        // Must run first: it evaluates each segment's predicate and refills baseModelOutputs with
        // the outputs of the segments whose predicate is true.
        super.score(inputRecord, isEncoded);
        OutputRecord record = getOutputRecord();

        // Starts at 0 and is replaced only by a strictly larger median. A tie keeps the category
        // met first in probCatIndexes order. If no median exceeds 0, the prediction stays null and
        // the reported value stays 0.
        double maxProb = 0;
        DataVal win = null;

        int i = 0;

        for (Map.Entry<DataVal, Integer> entry : model.getProbCatIndexes().entrySet()) {
            List<Double> probs = new ArrayList<Double>();

            for (int j = 0; j < baseModelOutputs.size(); j++) {
                OutputRecord baseOutput = baseModelOutputs.get(j);
                // Reads this category's probability from the same field position in every fired
                // base output. Nulls are skipped, so a model that gave no value does not pull the
                // median down.
                DataVal dataVal = baseOutput.getField(entry.getValue());

                if (!dataVal.isNull()) {
                    // A non-null value at that position is cast to RealVal, so base models must
                    // fill probability fields with real values.
                    RealVal realVal = (RealVal) dataVal;
                    probs.add(realVal.getVal());
                }
            }

            // The middle-element picks below depend on this sort.
            Collections.sort(probs);
            double prob = 0;

            // For example, [0.2, 0.6, 0.7] gives 0.6 and [0.3, 0.4, 0.6, 0.8] gives 0.5. A
            // category with no non-null value gets 0, so it cannot win.
            if (probs.isEmpty()) {
                prob = 0;
            } else if (probs.size() % 2 == 0) {
                int middle = probs.size() / 2;
                prob = (probs.get(middle) + probs.get(middle - 1)) / 2;
            } else {
                int middle = probs.size() / 2;
                prob = probs.get(middle);
            }

            if (prob > maxProb) {
                maxProb = prob;
                win = entry.getKey();
            }

            i += 1;
        }

        int fieldIndex = 0;

        // fieldIndex advances only for requested outputs, so fields are packed: with only
        // confidence requested, it lands at position 0.
        if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
            record.setField(fieldIndex++, win);
        }

        if (model.getSettings().isOutputConfidence() || model.getSettings().isOutputAll()) {
            // Confidence and probability both carry the winning median.
            record.setField(fieldIndex++, new RealVal(maxProb));
        }

        if (model.getSettings().isOutputProbability() || model.getSettings().isOutputAll()) {
            record.setField(fieldIndex++, new RealVal(maxProb));
        }

        return record;
    }

    @Override
    public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        // Uses the same conditions and order as the writes in score, which relies on them for
        // field positions.
        if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, model.getTarget().getName(),
                    model.getTarget().getStorage()));
        }

        if (model.getSettings().isOutputConfidence() || model.getSettings().isOutputAll()) {
            ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(ScoreResultType.Confidence, model
                    .getTarget().getName(), model.getTarget().getStorage());

            scoreResultDescriptor.setTag("confidence");
            result.add(scoreResultDescriptor);
        }

        if (model.getSettings().isOutputProbability() || model.getSettings().isOutputAll()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.Probability, model.getTarget().getName(), model
                    .getTarget().getStorage()));
        }

        return result;
    }
}
