/*
 * Combines base model outputs by majority vote: each base model's predicted value counts as one
 * vote for the category it equals. The inherited score overload runs the base models, and this
 * method counts the votes and picks the category with most votes. When several categories tie and
 * every voting output has a probability for its category, the tie goes to the highest average
 * probability. The result record gets the prediction, confidence, probability, per-category vote
 * shares, an optional propensity and, for clustering base models, cluster id and affinity.
 * getPossibleResultDescriptors lists which of these fields the record will carry.
 */
package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acmetadata.VariableStorage;
import com.qualara.ac.acmetadata.score.ScoreResultDescriptor;
import com.qualara.ac.acmetadata.score.ScoreResultType;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.common.MiningFunction;
import com.qualara.ac.acpmml.model.BaseModel;
import com.qualara.ac.acpmml.model.ScoreModel;
import com.qualara.ac.acpmml.model.cluster.ClusteringModel;
import com.qualara.ac.acpmml.record.OutputRecord;
import com.qualara.ac.acpmml.settings.ConfidencePolicy;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 多数表决分类评分器
 */
public class MajorityVoteClassificationScorer extends MultiModelScorer {

    public MajorityVoteClassificationScorer(MiningModel model) {
        super(model);
    }

    @Override
    public Record score(Record inputRecord, boolean isEncoded, boolean isHasMissingValue) {
        List<OutputRecord> baseModelOutputs = new ArrayList<>();
        List<Double> baseModelWeights = new ArrayList<>();
        Record nullRecord = super.score(inputRecord, isEncoded,  baseModelOutputs, baseModelWeights, isHasMissingValue);
        if(nullRecord != null) {
            return nullRecord; //出错或存在missingValue，直接返回
        }
        // The scorer's output record; it is filled in below and returned.
        OutputRecord record = getOutputRecord();

        Map<DataVal, Integer> probCatIndexes = model.getProbCatIndexes();
        Map<DataVal, Double> voteMap = new LinkedHashMap<>();
        List<DataVal> vWin = new ArrayList<>();
        boolean missingProb = false;

        DataVal win = null;
        double max = 0, maxProb = 0;
        DataVal[] categories = model.getCategories();
        // Without declared categories, the keys of the probability-field map serve as the category
        // list, in that map's order.
        if (categories == null) {
            categories = probCatIndexes.keySet().toArray(new DataVal[probCatIndexes.size()]);
        }
        double[] probs = new double[categories.length];

        for (DataVal category : categories) {
            voteMap.put(category, 0d);
            for (int j = 0; j < baseModelOutputs.size(); j++) {
                OutputRecord baseOutput = baseModelOutputs.get(j);
                DataVal dataVal = baseOutput.getField(model.getPredicateIndex());
                // A vote counts only when the predicted value compares equal (compareTo == 0) to
                // this category; a null prediction is no vote.
                if (dataVal == null || category.compareTo(dataVal) != 0) {
                    continue;
                }
                Double value = voteMap.get(category);
                voteMap.put(category, value + 1);

                // Once any voting output lacks a usable probability for its category, the flag
                // stays set and the average-probability tie-break below is skipped.
                if(!missingProb) {
                    if (probCatIndexes.containsKey(category)) {
                        dataVal = baseOutput.getField(probCatIndexes.get(category));
                        if (ScoreUtils.isMissing(dataVal)) {
                            missingProb = true;
                        }
                    } else {
                        missingProb = true;
                    }
                }
            }
            Double value = voteMap.get(category);
            // The comparison is strict, so among equal counts the first category in categories
            // wins here; with no votes at all, win stays null.
            if (value > max) {
                max = value;
                win = category;
            }
        }

        // Without complete probabilities, both the per-category values and maxProb are plain vote
        // shares: 3 votes of 5 outputs gives 0.6.
        if(missingProb){
            int i = 0;
            for (DataVal category : categories) {
                probs[i++] = voteMap.get(category) / (double)baseModelOutputs.size();
            }
            maxProb = max / (double)baseModelOutputs.size();
        } else {
            for (Map.Entry<DataVal, Double> entry : voteMap.entrySet()) {
                // The max > 0 guard keeps categories with no votes out of the tie list when
                // nothing was voted.
                if(entry.getValue() == max && max > 0)
                {
                    vWin.add(entry.getKey());
                }
            }
            /// 当赢家出现多个时，对各赢家求平均概率(注意不是累计)，最大者为最终赢家
            if(vWin.size() > 1)
            {
                for (DataVal winValue : vWin) {
                    double prob = 0d;
                    double count = 0d;
                    for (int j = 0; j < baseModelOutputs.size(); j++) {
                        OutputRecord baseOutput = baseModelOutputs.get(j);
                        DataVal dataVal = baseOutput.getField(model.getPredicateIndex());
                        if (dataVal == null || winValue.compareTo(dataVal) != 0) {
                            continue;
                        }
                        // The lookup and cast are not null-checked; the flag is still clear, so
                        // every voting output had a non-missing field for its category in
                        // probCatIndexes.
                        dataVal = baseOutput.getField(probCatIndexes.get(winValue));
                        prob += ((RealVal)dataVal).getVal();
                        count++;
                    }
                    // count is at least 1, because each tied category has max > 0 votes.
                    prob /= count;
                    // Example: 4 outputs, A and B with 2 votes each; A's probabilities 0.9 and 0.7
                    // average 0.8, B's 0.6 and 0.6 average 0.6, so A wins with maxProb 0.8.
                    if (prob > maxProb) {
                        maxProb = prob;
                        win = winValue;
                    }
                }
            }
            if(max == 0.0d)
            {
                max = 1.0d;
            }
            int i = 0;
            for (DataVal category : categories) {
                probs[i++] = voteMap.get(category) / (double)baseModelOutputs.size();
            }
            // maxProb ends as the larger of the tie-break average and the top vote share; in the
            // example, shares are 0.5, so it stays 0.8.
            for(double prob : probs) {
                if(prob > maxProb) { maxProb = prob; }
            }
        }



        // No base model voted for any category, so the cleared record is returned with no
        // prediction.
        if(win==null){
            record.clear();
            return record;
        }

        record.setPrediction(win);
        // With onProbability the confidence is maxProb; otherwise the inherited
        // confidenceOnIncreace derives it from the vote shares.
        if (model.getSettings().getConfidencePolicy() == ConfidencePolicy.onProbability) {
            record.setConfidence(maxProb);
        } else {
            record.setConfidence(confidenceOnIncreace(probs));
        }
        record.setProbability(maxProb);
        if(record.getPropensityIndex() != -1) {
            // The propensity is maxProb when the winner equals the target encoder's true value,
            // and 1 - maxProb for any other winner, e.g. 0.8 becomes 0.2.
            double propensity = maxProb;
            DataVal trueValue =  model.getTarget().getEncoder().getTrueValue();
            if(!win.equals(trueValue)) {
                propensity = 1.0 - propensity;
            }
            record.setPropensity(propensity);
        }

        int i = 0;
        // Per-category probabilities are the vote shares, in the same order as categories.
        for (DataVal category : categories) {
            record.setProbability(category, probs[i]);
            i++;
        }
        BaseModel baseModel = model.getBaseModel();
        // For a clustering base model, the winning category fills the cluster id fields and
        // maxProb fills the cluster affinity fields.
        if(baseModel instanceof ClusteringModel)
        {
            List<ScoreResultDescriptor> descriptors = record.getResultDescriptors();
            for(int desIndex = 0; desIndex < descriptors.size(); ++desIndex)
            {
                ScoreResultDescriptor descriptor = descriptors.get(desIndex);
                if(descriptor.getResultType() == ScoreResultType.ClusterId) {
                    record.setField(descriptor, win);
                } else if(descriptor.getResultType() == ScoreResultType.ClusterAffinity) {
                    record.setField(descriptor, new RealVal(maxProb));
                }
            }
        }

        return record;
    }

    @Override
    public List<ScoreResultDescriptor> getPossibleResultDescriptors() {
        // An explicit output definition on the model takes precedence; next, a clustering model
        // reuses its base model's descriptors.
        if (model.getOutput() != null) {
            return model.getOutputDescriptor();
        } else if (model.getFunctionName() == MiningFunction.clustering) {
            ScoreModel baseModel = model.getBaseModel();
            return baseModel.getResultDescriptors();
        } else {
            List<ScoreResultDescriptor> result = new ArrayList<>();

            String targetName = null;
            VariableStorage targetStorage = VariableStorage.Unknown;
            // Without a target, the descriptors carry a null name and Unknown storage.
            if (model.getTarget() != null) {
                targetName = model.getTarget().getName();
                targetStorage = model.getTarget().getStorage();
            }

            if (model.getSettings().isOutputPrediction() || model.getSettings().isOutputAll()) {
                result.add(new ScoreResultDescriptor(ScoreResultType.PredictedValue, targetName, targetStorage));
            }

            if (model.getSettings().isOutputConfidence() || model.getSettings().isOutputAll()) {
                ScoreResultDescriptor scoreResultDescriptor = new ScoreResultDescriptor(ScoreResultType.Confidence, targetName, targetStorage);
                scoreResultDescriptor.setTag("confidence");
                result.add(scoreResultDescriptor);
            }

            if (model.getSettings().isOutputProbability() || model.getSettings().isOutputAll()) {
                result.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage));
            }

            // Per-category probability descriptors are added only when the model declares
            // categories, one per category in that order.
            if ((model.getSettings().isOutputProbabilityCategory() || model.getSettings().isOutputAll()) && model.getCategories() != null) {
                for (int i = 0; i < model.getCategories().length; i++) {
                    result.add(new ScoreResultDescriptor(ScoreResultType.Probability, targetName, targetStorage, model.getCategories()[i]));
                }
            }

            // Whether propensity is listed is decided by the inherited outputPropesity(); the
            // value is always stored as Real.
            if (outputPropesity()) {
                ScoreResultDescriptor propensityDescriptor = new ScoreResultDescriptor(ScoreResultType.Propensity, targetName, targetStorage);
                propensityDescriptor.setTag("rawpropensity");
                propensityDescriptor.setStorage(VariableStorage.Real);
                result.add(propensityDescriptor);
            }

            return result;
        }
    }
}
