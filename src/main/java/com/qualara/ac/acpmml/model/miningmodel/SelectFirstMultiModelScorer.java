package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

/**
 * Scorer of the selectFirst and selectAll methods: the record is scored by the model of the first
 * segment whose predicate is true, and that model's results are the results. The results of all
 * segments have the layout of the first segment's model; when no segment is selected, every
 * result is null. (selectAll is scored the same way, since one output record holds one result.)
 */
public class SelectFirstMultiModelScorer extends MultiModelScorer {

    public SelectFirstMultiModelScorer(SegmentationMiningModel model) {
        super(model);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        OutputRecord record = getOutputRecord();
        List<Segment> segments = ((SegmentationMiningModel) model).getSegmentation().getSegments();
        for (Segment seg : segments) {
            ScorePredicate predicate = seg.getPredicate();
            PredicateResult result = predicate != null ? predicate.evaluate(model.getEncodedRecord())
                    : PredicateResult.True;
            if (result == PredicateResult.True || result == PredicateResult.SurrogateTrue) {
                Record baseOutput = seg.getModelElement().score(inputRecord, isEncoded);
                int size = Math.min(record.getNumFields(), baseOutput.getNumFields());
                if (record == baseOutput) {
                    return record;
                }
                for (int i = 0; i < size; i++) {
                    record.setField(i, baseOutput.getField(i));
                }
                return record;
            }
        }
        // No segment applies: all results are null.
        List<ScoreResultDescriptor> descriptors = record.getResultDescriptors();
        for (int i = 0; i < record.getNumFields(); i++) {
            ScoreResultDescriptor d = descriptors.get(i);
            DataVal nullVal = ScoreUtils.makeNullVal(d.getResultType() == ScoreResultType.PredictedValue
                    && d.getTargetStorage() != null ? d.getTargetStorage() : VariableStorage.Real);
            record.setField(i, nullVal);
        }
        return record;
    }

    @Override
    public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // The results are those of the first segment's model.
        List<Segment> segments = ((SegmentationMiningModel) model).getSegmentation().getSegments();
        if (segments.isEmpty()) {
            return new ArrayList<ScoreResultDescriptor>();
        }
        BaseModel first = segments.get(0).getModelElement();
        List<ScoreResultDescriptor> descriptors = first.getResultDescriptors();
        return descriptors != null ? new ArrayList<ScoreResultDescriptor>(descriptors)
                : new ArrayList<ScoreResultDescriptor>();
    }
}
