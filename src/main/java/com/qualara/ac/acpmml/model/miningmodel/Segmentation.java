package com.qualara.ac.acpmml.model.miningmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A PMML Segmentation: the segments of a mining model, in document order, and the method that
 * combines their results.
 */
public class Segmentation {

    private MultipleModelMethod multipleModelMethod;
    private final List<Segment> segments = new ArrayList<Segment>();

    public Segmentation(MultipleModelMethod multipleModelMethod) {
        this.multipleModelMethod = multipleModelMethod;
    }

    public MultipleModelMethod getMultipleModelMethod() {
        return multipleModelMethod;
    }

    public void setMultipleModelMethod(MultipleModelMethod multipleModelMethod) {
        this.multipleModelMethod = multipleModelMethod;
    }

    /**
     * @return the segments; the list is modifiable and filled by the translator
     */
    public List<Segment> getSegments() {
        return segments;
    }

    @Override
    public String toString() {
        return "Segmentation [multipleModelMethod=" + multipleModelMethod + ", segments=" + segments.size() + "]";
    }
}
