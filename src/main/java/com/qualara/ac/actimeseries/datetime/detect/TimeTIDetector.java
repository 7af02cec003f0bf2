package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.actimeseries.datetime.TimeInterval;

/**
 * Time interval detection for time-of-day fields: hours, minutes or seconds.
 */
public class TimeTIDetector extends StdTimeIntervalDetector implements TimeIntervalDetector {

    public TimeTIDetector(TIDetectorSettings settings) {
        super(settings);
    }

    @Override
    TimeInterval[] candidateIntervals() {
        return new TimeInterval[] { TimeInterval.HOUR, TimeInterval.MINUTE, TimeInterval.SECOND };
    }
}
