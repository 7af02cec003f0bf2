/*
 * Turns the qualifying records from FMDRecordIterator into one output record per series, working
 * in blocks. Each block reads up to the configured number of records per emit and collects every
 * non-missing metric value into a CompactRowSeriesRecord keyed by its SeriesID. It then iterates
 * that map, and when the map is used up, the next block is read. A series seen in several blocks
 * is emitted once per block, each output carrying the ID values followed by the serialized record.
 */
package com.qualara.ac.tsdp.transposition;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acbase.ComponentUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MapOutputRecordIterator implements RecordIterator {
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    private static Logger log = Logger
            .getLogger(MapOutputRecordIterator.class);

    private FMDRecordIterator fmdRecordIterator;

    private TSDPSettings settings;

    // Cache the mapper output records and iterate over it.
    private Map<SeriesID, CompactRowSeriesRecord> seriesIDBlockMap = new HashMap<SeriesID, CompactRowSeriesRecord>();

    private Iterator<Entry<SeriesID, CompactRowSeriesRecord>> mapIt;

    /**
     * The first block is read at construction, so hasNext is valid right away.
     */
    public MapOutputRecordIterator(RecordIterator rawRecordIterator,
            TSDPSettings settings, VarList varList) {
        this.fmdRecordIterator = new FMDRecordIterator(rawRecordIterator,
                settings, varList);
        this.settings = settings;
        fetchNextBlockList();
    }

    @Override
    public boolean hasNext() {
        return mapIt.hasNext();
    }

    /**
     * The entry is taken before the refill, which clears the map. The next block is fetched as
     * soon as the taken entry is the last one, so hasNext already reflects the following block.
     * Returns null when nothing is left.
     */
    @Override
    public Record next() {
        Entry<SeriesID, CompactRowSeriesRecord> entry = null;
        if (mapIt.hasNext()) {
            entry = mapIt.next();
        }
        if (!mapIt.hasNext()) {
            fetchNextBlockList();
        }
        if (entry == null) {
            return null;
        } else {
            return asRecord(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public float getProgress() {
        return fmdRecordIterator.getProgress();
    }

    /**
     * count includes records whose time is missing, so a block can hold data from fewer records
     * than the limit.
     */
    private void fetchNextBlockList() {
        seriesIDBlockMap.clear();
        int count = 0;
        while (count < settings.getNumOfRecordsPerEmit()
                && fmdRecordIterator.next()) {
            count++;
            double time = fmdRecordIterator.getTime();
            if (MissingValue.isMissing(time)) {
                continue;
            }
            // Names and values are matched by position, the i-th name with the i-th value, so i
            // must advance on every path, including the skips.
            int i = 0;
            for (DataVal metricName : fmdRecordIterator.getMetricNameList()) {
                DataVal metricValue = fmdRecordIterator.getMetrixValueList().get(
                        i);
                // A null marks a metric that FMDRecordIterator rejected.
                if (metricValue == null || metricValue.isNull()) {
                    i++;
                    continue;
                }
                double value = ACUtils.doubleValue(metricValue);
                if (MissingValue.isMissing(value)) {
                    i++;
                    continue;
                }
                SeriesID id = new SeriesID(fmdRecordIterator.getDimValueList(),
                        metricName);
                CompactRowSeriesRecord compactRecord = seriesIDBlockMap.get(id);
                if (compactRecord == null) {
                    // With groupOnly false, each record caches raw values first and bins them only
                    // once the cache grows past its threshold.
                    compactRecord = new CompactRowSeriesRecord(id, settings,
                            false/*groupOnly*/);
                    seriesIDBlockMap.put(id, compactRecord);
                }
                compactRecord.addTimeValue(time, value);
                i++;
            }
        }
        if (log.isDebugEnabled() && log.isEnabledFor(Level.DEBUG)) {
            log.debug("Processing " + count + " records including "
                    + seriesIDBlockMap.size() + " series ID");
        }
        mapIt = seriesIDBlockMap.entrySet().iterator();
    }

    private Record asRecord(SeriesID id, CompactRowSeriesRecord compactRecord) {
        List<DataVal> idVals = id.asList();
        DataVal opVal = ComponentUtils.asOpaqueVal(compactRecord);
        return new MapRecord(idVals, opVal);
    }

    /**
     * Presents an ID and an opaque value as a flat record. Fields 0 to size minus one are the ID
     * values and any higher index returns the opaque value, so getNumFields is size plus one.
     */
    private static class MapRecord implements Record {

        public String copyright() {
            return "Copyright IBM Corp. 2011";
        }

        private List<DataVal> idVals;

        private DataVal opVal;

        public MapRecord(List<DataVal> idVals, DataVal opVal) {
            this.idVals = idVals;
            this.opVal = opVal;
        }

        public DataVal getField(int index) {
            if (index < idVals.size()) {
                return idVals.get(index);
            } else {
                return opVal;
            }
        }

        public int getNumFields() {
            return idVals.size() + 1;
        }

    }

}
