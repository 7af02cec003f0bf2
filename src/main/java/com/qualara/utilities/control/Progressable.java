package com.qualara.utilities.control;

/**
 * Something that reports how far its work has got.
 */
public interface Progressable {
    /**
     * @return the progress, normally a fraction from 0 (not started) to 1 (done)
     */
    float getProgress();
}
