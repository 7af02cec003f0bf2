package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.acmetadata.VarList;

/**
 * Detects the time interval (and its regularity) of a time field from samples of its values.
 */
public interface TimeIntervalDetector {

    /**
     * The detected interval; varList (may be null) lets the detector also suggest how the other
     * fields are used (meta information).
     */
    TIDetectorResult detect(SamplesProvider samples, VarList varList);
}
