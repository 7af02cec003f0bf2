/*
 * Gives the inherited detection the candidate units for timestamp fields.
 */
package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.actimeseries.datetime.TimeInterval;

/**
 * Time interval detection for timestamp fields: from years down to seconds.
 */
public class TimeStampTIDetector extends StdTimeIntervalDetector implements TimeIntervalDetector {

    public TimeStampTIDetector(TIDetectorSettings settings) {
        super(settings);
    }

    @Override
    TimeInterval[] candidateIntervals() {
        // The order matters: detect takes the first candidate in which no two sampled times share
        // a unit, and falls back to SECOND.
        return new TimeInterval[] { TimeInterval.YEAR, TimeInterval.QUARTER, TimeInterval.MONTH, TimeInterval.WEEK,
                TimeInterval.DAY, TimeInterval.HOUR, TimeInterval.MINUTE, TimeInterval.SECOND };
    }
}
