/*
 * Scores segments as a chain: each segment whose predicate is true scores a record holding the
 * input plus the outputs of every earlier fired segment, so later models can use earlier results.
 * It encodes the input itself instead of calling the base class score, and evaluates all
 * predicates against that encoding. Output fields are laid out segment by segment, in the same
 * order in which getPossibleResultDescriptors concatenates the segments' output descriptors.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acpmml.common.Output;
import com.qualara.ac.acpmml.common.predicate.PredicateResult;
import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.ChainedRecord;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class ModelChainScorer extends MultiModelScorer {
    public ModelChainScorer(MiningModel model) {
        super(model);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        OutputRecord record = getOutputRecord();
        EncodedRecord encodedRecord = model.getEncodedRecord();

        // Encoding must come before the predicate checks, which read the encoded record.
        encodedRecord.encode(inputRecord, isEncoded);

        List<Segment> segments = ((SegmentationMiningModel) model).segmentation.getSegments();
        ChainedRecord chainedRecord = new ChainedRecord(inputRecord);

        int fieldIndex = 0;

        for (int i = 0; i < segments.size(); i++) {
            Segment seg = segments.get(i);
            ScorePredicate predicate = seg.getPredicate();
            // Predicates see only the encoded input, not the outputs appended by earlier segments.
            PredicateResult result = predicate.evaluate(encodedRecord);

            // Any result other than True, including an unknown one, takes the skip branch.
            if (PredicateResult.True == result) { // TODO: Unknown result
                                                  // processing...
                ScoreModel baseModel = seg.getModelElement();
                Record baseOutput = baseModel.score(chainedRecord, isEncoded);

                // The field count before appending is where this model's outputs start. For
                // example, with 5 input fields and 2 outputs, the outputs sit at 5 and 6, and the
                // next segment sees 7 fields.
                int index = chainedRecord.getNumFields();

                chainedRecord.addRecord(baseOutput);

                Output output = baseModel.getOutput();

                if (output != null) {
                    for (Variable field : baseModel.getOutput()) {
                        record.setField(fieldIndex++, chainedRecord.getField(index));
                        // Records each output variable's position in the chained record, advancing
                        // one position per output field.
                        field.setValueIndex(index++);
                    }
                }
            } else {
                // A skipped segment keeps its field positions, cleared for this record.
                Output skipped = seg.getModelElement().getOutput();

                if (skipped != null) {
                    for (Variable field : skipped) {
                        record.setField(fieldIndex++, (DataVal) null);
                    }
                }
            }
        }

        return record;
    }

    @Override
    public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> descriptors = new ArrayList<ScoreResultDescriptor>();
        // Segments are taken in the same order as in score, and a segment without an output
        // descriptor list adds nothing, just as it adds no fields there.
        for (Segment seg : ((SegmentationMiningModel) model).getSegmentation().getSegments()) {
            BaseModel baseModel = seg.getModelElement();

            List<ScoreResultDescriptor> d = baseModel.getOutputDescriptor();

            if (d != null)
                descriptors.addAll(d);
        }

        return descriptors;
    }
}
