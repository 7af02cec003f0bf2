package com.qualara.ac.output.common.data;

/**
 * The kinds of time value a formatted field holds.
 */
public enum TimeFormat {
    date, time, timestamp, CYCLIC_PERIOD
}
