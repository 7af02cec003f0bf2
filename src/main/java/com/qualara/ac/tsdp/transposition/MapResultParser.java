/*
 * Rebuilds a CompactRowSeriesRecord from a record laid out as the dimension values, then the
 * metric name, then the opaque serialized record, using the dimension count from the settings to
 * find each field.
 */
package com.qualara.ac.tsdp.transposition;

import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;

public class MapResultParser {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    protected int numOfDims = 0;

    protected int metricFieldIndex = 0;

    protected int opaqueFieldIndex = 0;

    public MapResultParser(TSDPSettings settings) {
        numOfDims = settings.getDimFieldIndexList().size();
        metricFieldIndex = numOfDims;
        opaqueFieldIndex = metricFieldIndex + 1;
    }

    /**
     * The series ID is not part of the serialized bytes, so it is rebuilt from the leading fields
     * and set on the result; with no dimensions, the dimension list passed is null. Example: with
     * two dimensions, the metric is at field 2 and the opaque value at field 3.
     */
    public CompactRowSeriesRecord parseRecord(Record record) {
        List<DataVal> dimValuesList = null;
        if (numOfDims > 0) {
            dimValuesList = new ArrayList<DataVal>(numOfDims);
            for (int i = 0; i < numOfDims; i++) {
                dimValuesList.add(record.getField(i));
            }
        }
        DataVal metricValue = record.getField(metricFieldIndex);
        SeriesID id = new SeriesID(dimValuesList, metricValue);
        OpaqueVal opVal = (OpaqueVal) record.getField(opaqueFieldIndex);
        CompactRowSeriesRecord result = ComponentUtils.readOjbect(
                CompactRowSeriesRecord.class, opVal);
        result.setSeriesID(id);
        return result;
    }

}
