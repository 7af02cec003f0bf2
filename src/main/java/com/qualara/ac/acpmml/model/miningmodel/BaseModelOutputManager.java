package com.qualara.ac.acpmml.model.miningmodel;

import com.qualara.ac.acpmml.record.OutputRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Output slots shared between scoring threads and their caller: the outputs and weights of the
 * segments whose predicate held, in segment order.
 */
public class BaseModelOutputManager implements Serializable {
    protected List<OutputRecord> baseModelOutputs = new ArrayList<OutputRecord>();
    protected List<Double> baseModelWeights = new ArrayList<Double>();
    /**
     * This flag starts true, so a thread waits until it is cleared. It is volatile because one
     * thread sets it and another reads it.
     */
    private volatile boolean hasFinishedOutput = true;

    public List<OutputRecord> getBaseModelOutputs() {
        return baseModelOutputs;
    }

    public void setBaseModelOutputs(List<OutputRecord> baseModelOutputs) {
        this.baseModelOutputs = baseModelOutputs;
    }

    public List<Double> getBaseModelWeights() {
        return baseModelWeights;
    }

    public boolean isHasFinishedOutput() {
        return hasFinishedOutput;
    }

    public void setHasFinishedOutput(boolean hasFinishedOutput) {
        this.hasFinishedOutput = hasFinishedOutput;
    }
}
