/*
 * Hands scoring and result descriptors to the reference model of a SegmentationMiningModel, which
 * is fetched once at construction, without evaluating any segment.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.datarecord.Record;

import java.util.List;

public class ReferenceModelScorer extends MultiModelScorer {
    private BaseModel referenceModel = null;

    public ReferenceModelScorer(MiningModel model) {
        super(model);
        referenceModel = ((SegmentationMiningModel) model).getReferenceModel();
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        // Segment predicates and the shared output record play no part here.
        return referenceModel.score(inputRecord, isEncoded);
    }

    @Override
    public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        return referenceModel.getResultDescriptors();
    }
}
