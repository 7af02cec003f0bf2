package com.qualara.analyticframework.directorapi.plans.mixins;

/**
 * A plan that tells which inputs its run reads: each source names one.
 */
public interface IterationDataPointer {

    /**
     * Names one input of a run.
     */
    interface Source {
    }

    /**
     * A source given as a number.
     */
    abstract class IterationSource implements Source {
        public abstract int get();
    }

    /**
     * A source given by the name of an input data stream.
     */
    abstract class ExternalSource implements Source {
        public abstract String get();
    }

    Source[] readDataFromInputs();
}
