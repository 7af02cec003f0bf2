/*
 * Runs a sequence of Transformation steps as one, feeding each step's output array into the next
 * in insertion order.
 */
package com.qualara.ac.tsdp.transformation;

import com.qualara.ac.actimeseries.meta.SeriesID;

import java.util.ArrayList;
import java.util.List;

/**
 * Chained together multiple transformation, applied in the order they were added.
 */
public class ChainedTransformation implements Transformation {

    public String copyright() { return "Copyright IBM Corp. 2011"; }
    
    protected List<Transformation> transList = new ArrayList<Transformation>();
    
    public ChainedTransformation() {
    
    }

    
    /**
     * Null steps are dropped, so callers can pass a factory result that may be null.
     */
    public void addTransformation(Transformation rule) {
        if (rule != null) {
            transList.add(rule);
        }
    }

    /**
     * With no steps, the input array itself is returned.
     */
    @Override
    public double[] apply(SeriesID id, double[] input) {
        double[] result = input;
        for (Transformation rule : transList) {
            result = rule.apply(id, result);
        }
        return result;
    }

}
