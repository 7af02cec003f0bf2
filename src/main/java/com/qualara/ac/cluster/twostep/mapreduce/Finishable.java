package com.qualara.ac.cluster.twostep.mapreduce;

/**
 * A reducer or finalizer result that needs one last step once every result has been merged into
 * it (TwoStepReducer and TwoStepFinalizer call finish after the last merge).
 */
public interface Finishable {
    /**
     * Completes the result after the last merge.
     * @return true when the result was completed
     */
    boolean finish();
}
