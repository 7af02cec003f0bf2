/*
 * Holds the shared state of a mining model that combines segment models: the encoded input record,
 * and the positions where a base model's output carries its predicted value, confidence, standard
 * error, overall probability and per-category probabilities. finishSetup builds this state in
 * order: the BaseModel setup first, then index matching against the base model's result
 * descriptors, then the encoded record. The scorers in this package read that state through the
 * getters. The static getPossibleResultDescriptors decides which result fields the model produces,
 * from its output settings and the target's type.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.VariableRole;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.common.ModelType;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.datarecord.DataVal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MiningModel extends BaseModel {

    protected boolean isScorable = false;
    protected EncodedRecord encodedRecord;
    protected double[] predictors;
    protected VarList inputVarList = null;
    protected List<ScoreResultDescriptor> baseModelDescriptors;
    protected List<OutputRecord> baseModelOutputs = new ArrayList<OutputRecord>();
    protected List<Double> baseModelWeights = new ArrayList<Double>();

    /**
     * Positions within the base model's result descriptors; each stays -1 until its result type is
     * found.
     */
    protected int predicateIndex = -1;
    protected int confidenceIndex = -1;
    protected int probabilityIndex = -1;
    protected int stdIndex = -1;
    /**
     * Per-category probability positions keyed by category. The LinkedHashMap keeps descriptor
     * order, and the median classifier walks it in that order to break ties.
     */
    protected Map<DataVal, Integer> probCatIndexes = new LinkedHashMap<DataVal, Integer>();

    /**
     * This class has no base model of its own and the call throws, so matchIndexes, and with it
     * finishSetup, work only on a subclass that overrides it.
     */
    public BaseModel getBaseModel() {
        throw new ACException(ACMessages.INTERNAL_ERROR);
    }

    /**
     * Numbers the base model's result descriptors from 0 and records where each result type sits;
     * a repeated type keeps its last position. For example, [PredictedValue, Probability(A),
     * Probability(B)] gives predicateIndex 0 and probCatIndexes {A=1, B=2}.
     */
    protected void matchIndexes() {
        int i = 0;
        List<ScoreResultDescriptor> descriptors = getBaseModel().getResultDescriptors();

        for (ScoreResultDescriptor desc : descriptors) {
            DataVal catVal = desc.getCategory();

            if (desc.getResultType() == ScoreResultType.PredictedValue)
                predicateIndex = i;

            if (desc.getResultType() == ScoreResultType.Confidence)
                confidenceIndex = i;

            if (desc.getResultType() == ScoreResultType.StandardError)
                stdIndex = i;

            if (desc.getResultType() == ScoreResultType.Probability) {
                // A set category marks a per-category probability; a null category marks the
                // overall probability.
                if (desc.getCategory() != null)
                    probCatIndexes.put(catVal, i);
                else
                    probabilityIndex = i;
            }

            i += 1;
        }

        // If the base model gave no overall probability, the search goes on through
        // desiredDescriptors and keeps numbering from where the base descriptors ended. In the
        // example above, the first desired descriptor counts as 3.
        if (probabilityIndex == -1) {
            for (ScoreResultDescriptor desc : desiredDescriptors) {
                if (desc.getResultType() == ScoreResultType.Probability)
                    if (desc.getCategory() == null) {
                        probabilityIndex = i;
                    }
                i += 1;
            }
        }
    }

    public MiningModel(String modelName, MiningFunction functionName, String algorithmName, boolean isScorable,
            ScoreModel parent) {
        super(parent);

        setModelName(modelName);
        setFunctionName(functionName);
        setAlgorithmName(algorithmName);
        this.isScorable = isScorable;
    }

    public boolean getScorable() {
        return isScorable;
    }

    /**
     * The segments of a mining model that scores them itself rather than through a
     * SegmentationMiningModel (which keeps its own).
     */
    private Segmentation segmentation = null;

    public Segmentation getSegmentation() {
        return segmentation;
    }

    public void setSegmentation(Segmentation segmentation) {
        this.segmentation = segmentation;
    }

    public void setScorable(boolean isScorable) {
        this.isScorable = isScorable;
    }

    @Override
    public String toString() {
        return "MiningModel [isScorable=" + isScorable + "]";
    }

    /**
     * Every method, listed or not, reports true here and in the next two checks.
     */
    private boolean isSupportPredicated(MultipleModelMethod method) {
        switch (method) {
        case modelChain:
        case majorityVote:
        case weightedMajorityVote:
        case average:
        case weightedAverage:
        case median:
        case max:
        case sum:
        case selectAll:
        case selectFirst:
            return true;
        default:
            return true;
        }
    }

    private boolean isSupportConfidence(MultipleModelMethod method) {
        switch (method) {
        case modelChain:
        case majorityVote:
        case weightedMajorityVote:
        case average:
        case weightedAverage:
        case median:
        case max:
        case sum:
        case selectAll:
        case selectFirst:
            return true;
        default:
            return true;
        }
    }

    private boolean isSupportProbability(MultipleModelMethod method) {
        switch (method) {
        case modelChain:
        case majorityVote:
        case weightedMajorityVote:
        case average:
        case weightedAverage:
        case median:
        case max:
        case sum:
        case selectAll:
        case selectFirst:
            return true;
        default:
            return true;
        }
    }

    /**
     * median is the one method reported as lacking per-category probabilities. The standard-error
     * check below treats median the same way.
     */
    private boolean isSupportProbabilityCategory(MultipleModelMethod method) {
        switch (method) {
        case modelChain:
        case majorityVote:
        case weightedMajorityVote:
        case average:
        case weightedAverage:
        case max:
        case sum:
        case selectAll:
        case selectFirst:
            return true;
        case median:
            return false;
        default:
            return true;
        }
    }

    private boolean isSupportStandardError(MultipleModelMethod method) {
        switch (method) {
        case modelChain:
        case majorityVote:
        case weightedMajorityVote:
        case average:
        case weightedAverage:
        case max:
        case sum:
        case selectAll:
        case selectFirst:
            return true;
        case median:
            return false;
        default:
            return true;
        }
    }

    /**
     * In this class the method is always unknown.
     */
    public MultipleModelMethod getMultipleModelMethod() {
        return MultipleModelMethod.unknown;
    }

    /**
     * The order of the returned list sets the order of output fields. Prediction comes first;
     * then, only for a non-continuous target, confidence tagged "confidence", the overall
     * probability and one probability per category in getCategories order. A continuous target
     * gets at most the prediction.
     */
    public static List<ScoreResultDescriptor> getPossibleResultDescriptors(MiningModel model) {
        List<ScoreResultDescriptor> result = new ArrayList<ScoreResultDescriptor>();

        Variable target = model.getTarget();

        if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
            result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, target.getName(), target.getStorage()));
        }

        if (!target.isContinuous()) {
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

    @Override
    protected List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        return getPossibleResultDescriptors(this);
    }

    @Override
    public boolean finishSetup() {
        // The BaseModel setup runs before matchIndexes reads the base model's result descriptors
        // and the desired descriptors.
        super.finishSetup();
        matchIndexes();

        // Each possible predictor is marked as an input before the encoded record is built from
        // the same list.
        for (Variable var : getPossiblePredictors()) {
            var.setRole(VariableRole.Input);
        }

        // Missing-value and outlier handling are both switched off on the handler before it is
        // passed into the encoded record.
        missingOutlierHandler.setHandleMissing(false).setHandleOutlier(false);
        encodedRecord = new EncodedRecord(getPossiblePredictors(), missingOutlierHandler);
        // Reports success whatever matchIndexes found.
        return true;
    }

    @Override
    public ModelType getType() {
        return ModelType.MiningModel;
    }

    public MiningModelType getMiningModelType() {
        return MiningModelType.unknown;
    }

    @Override
    public String getModelId() {
        return "MiningModel";
    }

    @Override
    public String getSubType() {
        return (ModelType.MiningModel.toString());
    }

    public EncodedRecord getEncodedRecord() {
        return encodedRecord;
    }

    public void setEncodedRecord(EncodedRecord encodedRecord) {
        this.encodedRecord = encodedRecord;
    }

    public int getPredicateIndex() {
        return predicateIndex;
    }

    public int getConfidenceIndex() {
        return confidenceIndex;
    }

    public int getProbabilityIndex() {
        return probabilityIndex;
    }

    public int getStdIndex() {
        return stdIndex;
    }

    /**
     * Returns the live map, not a copy, so a caller's changes reach this model.
     */
    public Map<DataVal, Integer> getProbCatIndexes() {
        return probCatIndexes;
    }
}
