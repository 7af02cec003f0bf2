package com.qualara.utilities.control;

/**
 * Something whose work can be asked to stop.
 */
public interface Cancelable {
    void cancel();
}
