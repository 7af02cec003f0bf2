/*
 * Combines base models by taking their largest predicted value. super.score runs first, and this
 * class then reads the prediction field at the model's predicate index from each entry of
 * baseModelOutputs. It writes the maximum to field 0 only when prediction or all outputs are
 * requested.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

/**
 * Predicts the largest of the base models' predicted values.
 */
public class MaxRegressionScorer extends MultiModelScorer {
    public MaxRegressionScorer(MiningModel model) {
        super(model);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        // This must run first because the loop below reads baseModelOutputs for this record; its
        // returned record is not used.
        super.score(inputRecord, isEncoded);

        OutputRecord record = getOutputRecord();
        // Null predictions are skipped. If all are null, the prediction is null.
        Double max = null;

        for (OutputRecord baseOutput : baseModelOutputs) {
            DataVal dataVal = baseOutput.getField(model.getPredicateIndex());

            // For predictions null, 3 and 7, the null is skipped, 3 becomes the max and then 7
            // replaces it.
            if (!dataVal.isNull() && (max == null || ((RealVal) dataVal).getVal() > max)) {
                max = ((RealVal) dataVal).getVal();
            }
        }

        if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
            record.setField(0, max == null ? RealVal.makeNull() : new RealVal(max));
        }

        return record;
    }
}
