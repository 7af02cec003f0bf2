package com.qualara.analyticframework.directorapi.plans.mixins;

/**
 * A plan that tells which inputs its run reads: each source names one.
 */
public interface IterationDataPointer {

    /**
     * Names one input of a run.
     */
    interface Source {
        int get();
    }

    /**
     * A source given as a number.
     */
    abstract class IterationSource implements Source {
    }

    Source[] readDataFromInputs();
}
