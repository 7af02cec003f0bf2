package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.tree.TreeModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A scalable random trees model (a segmentation of trees marked by the qualara.com modelID
 * extension scalableRandomTrees_Model). It scores like any segmentation, and when
 * numberOfTopContributors is positive it also names the predictors that contributed most to the
 * prediction (and, with isTopContributions, their contributions), computed from the prediction
 * changes along each tree's path (TopNCalculator).
 */
public class SPSSSRFMiningModel extends SegmentationMiningModel {

    public SPSSSRFMiningModel(MiningModel model) {
        super(model);
        setModelName(model.getModelName());
        setModelId(model.getModelId());
        if (model instanceof SegmentationMiningModel) {
            SegmentationMiningModel segmentationModel = (SegmentationMiningModel) model;
            setSegmentation(segmentationModel.getSegmentation());
            setReferenceModel(segmentationModel.getReferenceModel());
        }
    }

    private int numberOfTopContributors() {
        return Math.max(0, settings.getNumberOfTopContributors());
    }

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>(super.getPossibleResultDescriptors());
        int nTop = numberOfTopContributors();
        for (int i = 1; i <= nTop; i++) {
            ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.Extended);
            d.setExtendedType("Predictor");
            d.setGroup(String.valueOf(i));
            result.add(d);
        }
        if (settings.isOutputTopContributions() || settings.isOutputAll()) {
            for (int i = 1; i <= nTop; i++) {
                ScoreResultDescriptor d = new ScoreResultDescriptor(ScoreResultType.Extended);
                d.setExtendedType("Contribution");
                d.setGroup(String.valueOf(i));
                result.add(d);
            }
        }
        return result;
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded) {
        Record base = super.score(inputRecord, isEncoded);
        int nTop = numberOfTopContributors();
        OutputRecord record = getOutputRecord();
        if (nTop == 0 || base == record) {
            return base;
        }
        int fieldIndex = 0;
        for (; fieldIndex < base.getNumFields() && fieldIndex < record.getNumFields(); fieldIndex++) {
            record.setField(fieldIndex, base.getField(fieldIndex));
        }
        Variable target = getTarget();
        List<Segment> segments = getSegmentation().getSegments();
        TopNCalculator calculator = new TopNCalculator(settings, segments, target, getPredictors());
        DataVal predicted = record.getPrediction();
        if (predicted == null || predicted.isNull() || !allTrees(segments)) {
            calculator.SetMissingPredictor(record, fieldIndex);
            return record;
        }
        Record prepared = getValuesOfDerivedVars(inputRecord, isEncoded);
        if (target.isCategorical()) {
            // The votes of the trees, by predicted category.
            HashMap<DataVal, Integer> votes = new HashMap<DataVal, Integer>();
            for (Segment seg : segments) {
                OutputRecord out = (OutputRecord) seg.getModelElement().score(prepared, isEncoded);
                DataVal vote = out.getPrediction();
                if (vote != null && !vote.isNull()) {
                    Integer count = votes.get(vote);
                    votes.put(vote, count == null ? 1 : count + 1);
                }
            }
            calculator.calcDenominator(record, fieldIndex, votes);
            calculator.setTopNContributor(prepared, isEncoded, record, fieldIndex, predicted);
        } else {
            double sumRoot = 0;
            for (Segment seg : segments) {
                sumRoot = calculator.update(seg.getModelElement(), sumRoot);
            }
            double treeCount = segments.size();
            // Contributions are shares of the move from the mean root prediction to the prediction.
            double denominator = ScoreUtils.doubleValue(predicted) - sumRoot / treeCount;
            calculator.setTopNContributor(prepared, isEncoded, record, fieldIndex, treeCount, denominator);
        }
        return record;
    }

    private static boolean allTrees(List<Segment> segments) {
        for (Segment seg : segments) {
            BaseModel model = seg.getModelElement();
            if (!(model instanceof TreeModel)) {
                return false;
            }
        }
        return !segments.isEmpty();
    }

    /**
     * Writes a null contribution in each of topN fields from fieldIndex on.
     * 
     * @return the next free field index
     */
    public static int MissingPredictorContribution(OutputRecord record, int topN, int fieldIndex) {
        return TopNCalculator.MissingPredictorContribution(record, topN, fieldIndex);
    }

    /**
     * Writes a null predictor name in each of topN fields from fieldIndex on.
     * 
     * @return the next free field index
     */
    public static int MissingPreidictorContributor(OutputRecord record, int topN, int fieldIndex) {
        return TopNCalculator.MissingPreidictorContributor(record, topN, fieldIndex);
    }

    @Override
    public String getSubType() {
        return "SPSS_SRF";
    }
}
