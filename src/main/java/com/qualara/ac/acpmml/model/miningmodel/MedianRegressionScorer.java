/*
 * Predicts a continuous value as the median of the predicted values from the segment models that
 * fire for a record. The base class score fills baseModelOutputs, and each output's predicted
 * value is read at the model's predicateIndex, skipping nulls.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MedianRegressionScorer extends MultiModelScorer {
    public MedianRegressionScorer(MiningModel model) {
        super(model);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        super.score(inputRecord, isEncoded);

        OutputRecord record = getOutputRecord();
        List<Double> predictedValues = new ArrayList<Double>();

        for (int j = 0; j < baseModelOutputs.size(); j++) {
            OutputRecord baseOutput = baseModelOutputs.get(j);
            // predicateIndex is set by MiningModel.matchIndexes from the base model's result
            // descriptors.
            DataVal dataVal = baseOutput.getField(model.getPredicateIndex());

            if (!dataVal.isNull()) {
                RealVal realVal = (RealVal) dataVal;
                predictedValues.add(realVal.getVal());
            }
        }

        Collections.sort(predictedValues);
        double prob = 0;

        // For example, [2, 5, 9, 4] sorts to [2, 4, 5, 9], giving (4 + 5) / 2 = 4.5. An empty list
        // gives a null prediction.
        if (predictedValues.isEmpty()) {
            // The null is written only when a prediction field exists. Returning here keeps the
            // median code from indexing an empty list, where size 0 would lead to get(-1).
            if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
                record.setField(0, RealVal.makeNull());
            }
            return record;
        }

        // With an odd count, such as [1, 3, 8], size / 2 = 1 picks the middle element 3.
        if (predictedValues.size() % 2 == 0) {
            int middle = predictedValues.size() / 2;
            prob = (predictedValues.get(middle) + predictedValues.get(middle - 1)) / 2;
        } else {
            int middle = predictedValues.size() / 2;
            prob = predictedValues.get(middle);
        }

        int fieldIndex = 0;

        if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
            // This is the only field written here, and it holds the median.
            record.setField(fieldIndex++, prob);
        }

        return record;
    }
}
