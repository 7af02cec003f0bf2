package com.qualara.utilities.control;

/**
 * Something whose work can be asked to stop.
 */
public interface Cancelable {
    void cancel();

    /**
     * Releases what it holds once its work is over; by default there is nothing to release.
     */
    default void release() {
    }
}
