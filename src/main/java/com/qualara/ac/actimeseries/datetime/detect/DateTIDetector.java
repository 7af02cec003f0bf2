package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.actimeseries.datetime.TimeInterval;

/**
 * Time interval detection for date fields: years, quarters, months, weeks or days.
 */
public class DateTIDetector extends StdTimeIntervalDetector implements TimeIntervalDetector {

    public DateTIDetector(TIDetectorSettings settings) {
        super(settings);
    }

    @Override
    TimeInterval[] candidateIntervals() {
        return new TimeInterval[] { TimeInterval.YEAR, TimeInterval.QUARTER, TimeInterval.MONTH, TimeInterval.WEEK,
                TimeInterval.DAY };
    }
}
