package com.qualara.ac.acmath.accumstats;

import com.qualara.ac.acmath.output.HistogramData;

/**
 * Interaction test statistics for a continuous target, which also may keep a histogram of the
 * target.
 */
public interface AccumTestStats4ContTarget extends AccumStats4InteractTests {

    /** @return the histogram of the target, or null if none is kept */
    HistogramData getTargetHistogram();
}
