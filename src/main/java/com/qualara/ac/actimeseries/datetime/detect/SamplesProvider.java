package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.actimeseries.datetime.detect.samples.SampleValueRange;
import com.qualara.ac.actimeseries.datetime.detect.samples.TimeSample;

import java.util.List;

/**
 * The samples of one time field a time interval detector works on: the distinct time values with
 * their counts, the kind of time field and the range of its values.
 */
public interface SamplesProvider {

    List<TimeSample> getTimeSamples();

    TIDType getDateTimeType();

    SampleValueRange getSampleValueRange();
}
