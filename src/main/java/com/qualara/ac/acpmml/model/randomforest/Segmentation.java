package com.qualara.ac.acpmml.model.randomforest;

import java.util.ArrayList;
import java.util.List;

/**
 * Segmentation
 */
public class Segmentation {
    /**
     * Starts as unknown, but the constructor always overwrites it with the argument it is given,
     * including null.
     */
    private MultipleModelMethod multipleModelMethod = MultipleModelMethod.unknown;
    /**
     * Starts as an empty list, so getSegments returns null only after setSegments(null).
     */
    private List<Segment> segments = new ArrayList<Segment>();

    /**
     * constructor
     *
     * @param multipleModelMethod -
     */
    public Segmentation(MultipleModelMethod multipleModelMethod) {
        this.multipleModelMethod = multipleModelMethod;
    }

    /**
     * getMultipleModelMethod
     *
     * @return the multipleModelMethod
     */
    public MultipleModelMethod getMultipleModelMethod() {
        return this.multipleModelMethod;
    }

    /**
     * setMultipleModelMethod
     *
     * @param multipleModelMethod the multipleModelMethod to set
     */
    public void setMultipleModelMethod(MultipleModelMethod multipleModelMethod) {
        this.multipleModelMethod = multipleModelMethod;
    }

    /**
     * getSegments
     *
     * @return the segments
     */
    public List<Segment> getSegments() {
        // Returns the list held by this object, so callers that add or remove segments change this
        // segmentation.
        return this.segments;
    }

    /**
     * setSegments
     *
     * @param segments the segments to set
     */
    public void setSegments(List<Segment> segments) {
        // Keeps the caller's list reference as given; later changes to that list show up here.
        this.segments = segments;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "Segmentation [multipleModelMethod=" + this.multipleModelMethod + ", segments=" + this.segments + "]";
    }

    /**
     * copyright
     *
     * @return String:
     */
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }
}
