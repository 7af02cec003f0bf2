package com.qualara.ac.acpmml.model.tree;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.base.ScoreUtils;
import com.qualara.ac.acpmml.model.ClsDistribution;
import com.qualara.ac.acpmml.model.ScoreClsDistribution;
import com.qualara.datarecord.DataVal;

/**
 * Node statistics of a classification tree: the predicted category, the distribution of the
 * target over its categories (PMML ScoreDistribution) and the confidence of the prediction.
 */
public class TreeClsNodeStats extends AbstractNodeStats implements ScoreClsDistribution {

    private final ClsDistribution distribution;
    /** Confidence of the node's prediction; -1 until set or computed. */
    private double confidence = -1;

    public TreeClsNodeStats(Variable target) {
        super(target);
        this.distribution = new ClsDistribution(target);
    }

    @Override
    public double getRecordCount(DataVal category) {
        return distribution.getRecordCount(category);
    }

    @Override
    public void addRecordCount(DataVal category, double value) {
        distribution.addRecordCount(category, value);
    }

    @Override
    public double getConfidence(DataVal category) {
        return category == null ? -1 : distribution.getConfidence(category);
    }

    @Override
    public void addConfidence(DataVal category, double value) {
        distribution.addConfidence(category, value);
    }

    @Override
    public double getProbability(DataVal category) {
        return category == null ? -1 : distribution.getProbability(category);
    }

    @Override
    public void addProbability(DataVal category, double value) {
        distribution.addProbability(category, value);
    }

    /**
     * @return the confidence of the node's prediction, -1 when unknown
     */
    public double getConfidence() {
        return confidence;
    }

    public void setConfidence(double confidence) {
        this.confidence = confidence;
    }

    /**
     * Computes the confidence of the prediction as the probability of the predicted category.
     * A node without a score predicts its most frequent category (the first one on a tie).
     * Probabilities must have been filled first.
     */
    public void computeConfidence() {
        DataVal[] categories = ScoreUtils.getCategories(target);
        if (predition == null) {
            double best = -1;
            for (DataVal category : categories) {
                double p = getProbability(category);
                if (p > best) {
                    best = p;
                    predition = category;
                }
            }
        }
        double p = getProbability(predition);
        if (p < 0) {
            p = recordCount > 0 ? getRecordCount(predition) / recordCount : 0;
        }
        confidence = p;
    }

    @Override
    public String toString() {
        return "TreeClsNodeStats [confidence=" + confidence + ", distribution=" + distribution + ", "
                + super.toString() + "]";
    }
}
