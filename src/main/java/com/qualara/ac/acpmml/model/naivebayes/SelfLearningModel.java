/*
 * Scores a naive Bayes model and writes a propensity into the output record. The propensity is the
 * first value the base scoring puts into a list, optionally multiplied by a seeded random factor
 * and clamped to [0, 1]. The result descriptors come from the base class, or, when it gives none,
 * from a list built here that always holds the propensity column.
 */
package com.qualara.ac.acpmml.model.naivebayes;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A self-learning response model: a naive Bayes model of a flag target (the response to an
 * offer) that scores the propensity to respond, the probability of the target's second category.
 * The propensity can be randomized (selflearningRandomization r: a uniform factor in
 * [1 - r, 1 + r], seeded by selflearningRandomSeed). Its results carry the model name as group.
 */
public class SelfLearningModel extends NaiveBayesBaseModel {

    /**
     * Created on the first randomized score and then kept, so successive scores draw from one
     * seeded sequence.
     */
    private Random random = null;

    public SelfLearningModel(String modelName, double threshold, MiningFunction functionName, String algorithmName,
            ScoreModel parent) {
        super(modelName, threshold, functionName, algorithmName, parent);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        // Filled by the three-argument score; if it stays empty, the propensity is missing and the
        // column gets null.
        List<Double> secondProb = new ArrayList<Double>();
        OutputRecord record = (OutputRecord) score(inputRecord, isEncoded, secondProb);
        // Negative when the descriptors have no propensity column; the record is then returned as
        // the base scoring left it.
        int index = record.indexOf(ScoreResultType.Propensity);
        if (index >= 0) {
            double propensity = secondProb.isEmpty() ? MissingValue.getMissing() : secondProb.get(0);
            double randomization = settings.getFdSLRandomization();
            // A missing propensity, or a randomization of zero or less, skips the draw, so the
            // generator does not advance.
            if (!MissingValue.isMissing(propensity) && randomization > 0) {
                if (random == null) {
                    random = new Random(settings.getFnSLRandomSeed());
                }
                // The factor 1 + r(2u - 1), with u in [0, 1), lies in [1 - r, 1 + r); r = 0.2 and
                // u = 0.75 give 1.1, so 0.5 becomes 0.55.
                propensity *= 1.0 + randomization * (2 * random.nextDouble() - 1);
                // With factor 1.1, 0.95 would become 1.045 and is stored as 1.0.
                propensity = Math.min(1.0, Math.max(0.0, propensity));
            }
            if (MissingValue.isMissing(propensity)) {
                record.setField(index, RealVal.makeNull());
            } else {
                record.setField(index, propensity);
            }
        }
        return record;
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // A non-null list from the base class is returned unchanged; a list is built only when it
        // is null.
        scoreResultDescriptors = super.getPossibleResultDescriptors();
        if (scoreResultDescriptors == null) {
            scoreResultDescriptors = new ArrayList<ScoreResultDescriptor>();
            String group = getModelName() != null ? getModelName() : "";
            if (settings.isOutputPrediction() || settings.isOutputAll()) {
                ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(),
                        target.getStorage());
                d.setGroup(group);
                scoreResultDescriptors.add(d);
            }
            if (settings.isOutputConfidence() || settings.isOutputAll()) {
                ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.Confidence, target.getName(),
                        target.getStorage());
                d.setTag("confidence");
                d.setGroup(group);
                scoreResultDescriptors.add(d);
            }
            // Added whatever the output settings, so the column that score looks up exists in any
            // list built here.
            ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.Propensity, target.getName(),
                    target.getStorage());
            d.setTag("propensity");
            d.setGroup(group);
            scoreResultDescriptors.add(d);
        }
        return scoreResultDescriptors;
    }

    @Override
    public String getSubType() {
        return "SELF_LEARNING";
    }
}
