package com.qualara.ac.acstem.mr;

/**
 * A map-reduce step or result that completes its work once all its input has been seen.
 */
public interface Finishable {

    /**
     * Completes the work after the last input.
     *
     * @return whether the work could be completed
     */
    boolean finish();
}
