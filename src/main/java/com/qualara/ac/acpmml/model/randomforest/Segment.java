package com.qualara.ac.acpmml.model.randomforest;

import com.qualara.ac.acpmml.common.predicate.ScorePredicate;
import com.qualara.ac.acpmml.model.BaseModel;

/**
 * A PMML Segment of a random forest: the predicate that selects the records the segment scores, the segment's model
 * and its weight in the combination.
 */
public class Segment {

    private final String id;
    private final double weight;
    private ScorePredicate predicate;
    private BaseModel modelElement;

    /**
     * @param id the segment id, or null
     * @param weight the weight of the segment (1 when the PMML gives none)
     */
    public Segment(String id, double weight) {
        this.id = id;
        this.weight = weight;
    }

    public String getId() {
        return id;
    }

    public double getWeight() {
        return weight;
    }

    public ScorePredicate getPredicate() {
        return predicate;
    }

    public void setPredicate(ScorePredicate predicate) {
        this.predicate = predicate;
    }

    public BaseModel getModelElement() {
        return modelElement;
    }

    public void setModelElement(BaseModel modelElement) {
        this.modelElement = modelElement;
    }

    @Override
    public String toString() {
        return "Segment [id=" + id + ", weight=" + weight + ", predicate=" + predicate + "]";
    }
}
