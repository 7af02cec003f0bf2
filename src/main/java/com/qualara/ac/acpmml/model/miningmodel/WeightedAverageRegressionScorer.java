package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

/**
 * Scorer of the weightedAverage method for a continuous target: the predictions of the base
 * models that returned a value, each weighted by its segment's weight, divided by the sum of
 * those weights. Example: 2 with weight 1, 2 with weight 3 and 10 with weight 1 give
 * (2 + 6 + 10) / 5 = 3.6. When no base model returned a value, the prediction is null.
 */
public class WeightedAverageRegressionScorer extends MultiModelScorer {

    public WeightedAverageRegressionScorer(MiningModel model) {
        super(model);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        super.score(inputRecord, isEncoded);

        final OutputRecord record = getOutputRecord();
        final int predicateIndex = model.getPredicateIndex();

        double sum = 0.0;
        double weights = 0.0;
        for (int i = 0; i < baseModelOutputs.size(); i++) {
            DataVal dataVal = baseModelOutputs.get(i).getField(predicateIndex);
            if (dataVal != null && !dataVal.isNull()) {
                double weight = baseModelWeights.get(i);
                sum += weight * ((RealVal) dataVal).getVal();
                weights += weight;
            }
        }

        if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
            record.setField(predicateIndex, weights != 0.0 ? new RealVal(sum / weights) : RealVal.makeNull());
        }
        return record;
    }
}
