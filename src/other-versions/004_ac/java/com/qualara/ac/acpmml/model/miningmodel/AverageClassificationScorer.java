/*
 * Combines the outputs of several base models into one classification by averaging, for each
 * category, the probability each base model gave that category. The inherited score overload runs
 * the base models and collects their output records. This method then averages each category's
 * probability field over those records and picks the category with the highest average. It puts
 * the winner, a confidence and the per-category averages into a BasicScoreResult, which the model
 * turns into the returned record.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.BasicScoreResult;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AverageClassificationScorer extends MultiModelScorer {

    public AverageClassificationScorer(MiningModel model) {
        super(model);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded, boolean isHasMissingValue) {
        List<OutputRecord> baseModelOutputs = new ArrayList<>();
        List<Double> baseModelWeights = new ArrayList<>();
        // The inherited overload fills both lists, one entry per base model; a non-null return is
        // an early result that is passed back as is.
        Record nullRecord = super.score(inputRecord, isEncoded,  baseModelOutputs, baseModelWeights, isHasMissingValue);
        if(nullRecord != null) {
            return nullRecord; //出错或存在missingValue，直接返回
        }
        getOutputRecord();

        Map<DataVal, Integer> probCatIndexes = model.getProbCatIndexes();
        double[] probs = new double[probCatIndexes.size()];
        double maxProb = 0;

        DataVal win = ScoreUtils.makeNullVal(model.getTarget());
        int count = 0;
        int i = 0;
        // The index i follows the map's iteration order, so probs[k] belongs to the k-th category
        // in that order.
        for (Map.Entry<DataVal, Integer> entry : probCatIndexes.entrySet()) {
            for (int j = 0; j < baseModelOutputs.size(); j++) {
                OutputRecord baseOutput = baseModelOutputs.get(j);
                DataVal dataVal = baseOutput.getField(entry.getValue());
                if (dataVal.isNull()) {
                    continue;
                }
                RealVal realVal = (RealVal) dataVal;
                // This divides by the total number of outputs, skipped null fields included, so a
                // null counts as zero: values 0.6 and null give (0.6 + 0) / 2 = 0.3.
                probs[i] += (double) realVal.getVal() / baseModelOutputs.size();
            }
            // The test is strict and maxProb starts at 0, so a tie keeps the earlier category, and
            // if every average is 0, win stays the null value.
            if(probs[i] > maxProb) {
                maxProb = probs[i];
                win = entry.getKey();
            }
            i++;
        }

        Variable t = model.getTarget();
        String targetName = t != null ? t.getName() : "";

        BasicScoreResult scoreResult = new BasicScoreResult();
        scoreResult.setPredictedValueOfTarget(targetName, win);

        double confidence = Double.NaN;
        // With onProbability the confidence is the winning average; otherwise the inherited
        // confidenceOnIncreace derives it from the whole probs array.
        if (model.getSettings().getConfidencePolicy() == ConfidencePolicy.onProbability) {
            confidence = maxProb;
        } else {
            confidence = confidenceOnIncreace(probs);
        }

        scoreResult.setPredictedConfidenceOfTarget(targetName, confidence);
        scoreResult.setCategoryProbabilityOfTarget(targetName, probs);

        return model.getScoreRecord(inputRecord, scoreResult);
    }

}
