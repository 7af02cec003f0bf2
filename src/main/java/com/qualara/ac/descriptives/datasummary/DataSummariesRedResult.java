/*
 * Holds one reducer's output, namely the derived field statistics and the time-field samples. It
 * writes and reads them as two object lists in a fixed order, and the finalizer rebuilds it from
 * each reducer record.
 */
package com.qualara.ac.descriptives.datasummary;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.actimeseries.datetime.detect.samples.MinNSamples;
import com.qualara.ac.descriptives.base.DESerializationUtils;
import com.qualara.ac.descriptives.statistics.univariate.FieldStatistics;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class DataSummariesRedResult implements ACSerializable {
    private static final long serialVersionUID = 1L;

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private List<FieldStatistics> fieldStatisticsList;
    /**
     * Left null by the reducer when no time fields were sampled.
     */
    private List<MinNSamples> timeMinNSamplesList = null;
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The write order must match readObject: field statistics first, then time samples.
        DESerializationUtils.writeObjectList(FieldStatistics.class, fieldStatisticsList, dataOutput);
        DESerializationUtils.writeObjectList(MinNSamples.class, timeMinNSamplesList, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Reading fills this instance in place and returns it, so the returned object and the
        // receiver are the same.
        fieldStatisticsList = DESerializationUtils.readObjectArrayList(FieldStatistics.class, dataInput);
        timeMinNSamplesList = DESerializationUtils.readObjectArrayList(MinNSamples.class, dataInput);
        
        return this;
    }

    public List<FieldStatistics> getFieldStatisticsList() {
        return fieldStatisticsList;
    }

    public void setFieldStatisticsList(List<FieldStatistics> fieldStatisticsList) {
        this.fieldStatisticsList = fieldStatisticsList;
    }

    public List<MinNSamples> getTimeMinNSamplesList() {
        return timeMinNSamplesList;
    }

    public void setTimeMinNSamplesList(List<MinNSamples> timeMinNSamplesList) {
        this.timeMinNSamplesList = timeMinNSamplesList;
    }

}
