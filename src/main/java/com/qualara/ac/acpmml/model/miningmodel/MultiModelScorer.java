/*
 * Base scorer for a mining model split into segments. score runs each segment model whose
 * predicate is true and keeps their outputs and weights in order for subclasses to combine. It
 * returns null itself; subclasses call it first and then build their result in the record from
 * getOutputRecord. That record is created on first use from getPossibleResultDescriptors, which
 * subclasses may override, and is then reused for every later record.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.output.OutputUtils;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class MultiModelScorer {
    /**
     * Refilled on each score call; entry j of the outputs and entry j of the weights belong to the
     * same fired segment.
     */
    protected List<OutputRecord> baseModelOutputs = new ArrayList<OutputRecord>();
    protected List<Double> baseModelWeights = new ArrayList<Double>();
    protected MiningModel model = null;
    protected OutputRecord outputRecord;

    public MultiModelScorer(MiningModel model) {
        this.model = model;
    }

    public Record score(Record inputRecord, boolean isEncoded) {
        // The model must be a SegmentationMiningModel; segments are visited in list order.
        List<Segment> segments = ((SegmentationMiningModel) model).segmentation.getSegments();
        // The outputs of the previous record are dropped.
        baseModelOutputs.clear();
        baseModelWeights.clear();

        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            ScorePredicate predicate = seg.getPredicate();
            // Predicates read the model's encoded record, so that record must already hold the
            // current input when this runs.
            PredicateResult result = predicate.evaluate(model.getEncodedRecord());

            if (PredicateResult.True == result) { // TODO: Unknown result
                                                  // processing...
                ScoreModel baseModel = seg.getModelElement();
                // The base model's result is cast to OutputRecord because the subclasses read its
                // fields by position.
                OutputRecord baseOutput = (OutputRecord) baseModel.score(inputRecord, isEncoded);

                baseModelOutputs.add(baseOutput);
                baseModelWeights.add(seg.getWeight());
            }
        }

        return null;
    }

    public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        // Prediction is listed for any target. Confidence and probabilities are listed only for a
        // known, non-continuous target, with per-category entries in getCategories order.
        if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, model.getTarget().getName(), model
                    .getTarget().getStorage()));
        }

        Variable target = model.getTarget();

        if (target != null && !target.isContinuous()) {
            if (model.getSettings().isOutputConfidence() || model.getSettings().isOutputAll()) {
                ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(ScoreResultType.Confidence,
                        target.getName(), target.getStorage());
                scoreResultDescriptor.setTag("confidence");
                result.add(scoreResultDescriptor);
            }

            if (model.getSettings().isOutputProbability() || model.getSettings().isOutputAll()) {
                result.add(new ScoreResultDescriptor(ScoreResultType.Probability, target.getName(), target.getStorage()));
            }

            if (model.getSettings().isOutputProbabilityCategory() || model.getSettings().isOutputAll()) {
                for (int i = 0; i < model.getCategories().length; i++) {
                    result.add(new ScoreResultDescriptor(ScoreResultType.Probability, target.getName(), target
                            .getStorage(), model.getCategories()[i]));
                }
            }
        }

        return result;
    }

    public OutputRecord getOutputRecord() {

        // Built once and cached, so every score call writes into the same record object and the
        // next record overwrites it.
        if (outputRecord == null) {
            // With no target, the first segment model's output record is used directly, so the
            // segment list must not be empty.
            if (model.getTarget() == null) {
                BaseModel baseModel = ((SegmentationMiningModel) model).getSegmentation().getSegments()
                        .get(0).getModelElement();

                return outputRecord = baseModel.getOutputRecord();
            } else
                outputRecord = new OutputRecord(OutputUtils.createOutput(model, getPossibleResultDescriptors(), null),
                        getPossibleResultDescriptors());
        }

        return outputRecord;
    }
}
