/*
 * Pulls raw records and yields, one at a time, those with a usable time, a full set of encodable
 * dimension values and at least one accepted metric value. For each raw record the time is
 * normalized and checked by the input convertor, and each dimension is encoded to an integer code.
 * Each metric is kept only when its encoder accepts it and the series filter accepts the series
 * built from the encoded dimensions and that metric's name. next advances to such a record, and
 * the getters then expose its time, dimension codes and metric values.
 */
package com.qualara.ac.tsdp.transposition;

import com.qualara.ac.acbase.ACUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.ac.actimeseries.datetime.DateTimeConvertor;
import com.qualara.ac.actimeseries.meta.DefaultSeriesFilter;
import com.qualara.ac.actimeseries.meta.SeriesFilter;
import com.qualara.ac.actimeseries.meta.SeriesID;
import com.qualara.ac.tsdp.base.TSDPDateTimeNormalizer;
import com.qualara.ac.tsdp.settings.TSDPSettings;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * The grouped metric time series record iterator
 * 
 */
public class FMDRecordIterator {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    // Raw data records
    protected RecordIterator rawRecordIterator;

    // Dimension field indices
    protected int[] dimIndexArray;

    // Metric field indices
    protected int[] metricIndexArray;

    // Normalized date time
    protected double time;

    // Dimension values
    protected List<DataVal> dimValueList;

    // Metric names related to the corresponding metric values
    protected List<DataVal> metricNameList;

    // Metric values on the same record
    protected List<DataVal> metrixValueList;

    /**
     * Built from the settings' filter data; it sees encoded dimension values, not raw ones.
     */
    protected SeriesFilter filter = null;

    protected boolean hasNext = false;

    protected TSDPDateTimeNormalizer dateTimeNormalizer;

    protected DataValueEncoder[] dimEncoders;

    protected Encoder[] metricEncoders;

    protected DateTimeConvertor inputConvertor;

    /**
     * The dimension and metric index lists from the settings are used in order. The i-th name in
     * the encoded metric name list is paired with the i-th metric field, and encoders are created
     * at the same positions.
     */
    public FMDRecordIterator(RecordIterator rawRecordIterator,
            TSDPSettings settings, VarList varList) {
        this.rawRecordIterator = rawRecordIterator;
        this.dimIndexArray = ACUtils.toArray(settings.getDimFieldIndexList());
        this.metricIndexArray = ACUtils.toArray(settings
                .getMetricFieldIndexList());
        this.dateTimeNormalizer = new TSDPDateTimeNormalizer(settings, varList);
        this.inputConvertor = settings.getInputConvertor();
        this.metricNameList = settings.getEncMetricNameList();
        createEncoders(varList);
        List<Map<Integer, Set<DataVal>>> filterData = settings
        		.getFilterDataList();
        this.filter = new DefaultSeriesFilter(filterData);
    }

    /**
     * Returns false once the raw iterator is exhausted with no qualifying record left; the getters
     * then keep their last values.
     */
    public boolean next() {
        fetchNextRecord();
        return hasNext;
    }

    public float getProgress() {
        return rawRecordIterator.getProgress();
    }

    /**
     * @return the dimValueList
     */
    public List<DataVal> getDimValueList() {
        return dimValueList;
    }

    /**
     * @return the time
     */
    public double getTime() {
        return time;
    }

    /**
     * @return the metricNameList
     */
    public List<DataVal> getMetricNameList() {
        return metricNameList;
    }

    /**
     * @return the metrixValueList
     */
    public List<DataVal> getMetrixValueList() {
        return metrixValueList;
    }

    /**
     * A record is skipped, not reported, when its time is invalid, when any dimension cannot be
     * encoded, or when no metric survives.
     */
    private void fetchNextRecord() {
        hasNext = false;
        while (rawRecordIterator.hasNext()) {
            Record record = rawRecordIterator.next();
            time = dateTimeNormalizer.getNormDateTime(record);
            // A null convertor causes every record to be skipped.
            if (inputConvertor == null || !inputConvertor.isValid(time)) {
                // Missing time or out of time range
                continue;
            }

            // Dimension values
            boolean hasMissing = false;
            dimValueList = new ArrayList<DataVal>(dimIndexArray.length);
            for (int i = 0; i < dimIndexArray.length; i++) {
                DataVal val = record.getField(dimIndexArray[i]);
                // The first dimension that is invalid or encodes to null ends the loop and
                // discards the whole record.
                if (dimEncoders[i].isValidValue(val)) {
                    val = dimEncoders[i].encode(val);
                    if (val.isNull()) {
                        hasMissing = true;
                        break;
                    }
                    dimValueList.add(val);
                } else {
                    hasMissing = true;
                    break;
                }
            }
            if (hasMissing) {
                continue;
            }

            // Metric values
            metrixValueList = new ArrayList<DataVal>(metricIndexArray.length);
            // The value list stays aligned with metricNameList: a rejected metric leaves a null at
            // its position, so index i still matches the i-th name.
            int validMetric = 0;
            for (int i = 0; i < metricIndexArray.length; i++) {
                DataVal metricVal = record.getField(metricIndexArray[i]);
                // The value is kept raw, not encoded. The filter is asked once per metric because
                // each metric forms its own series.
                if (metricEncoders[i].isValidValue(metricVal)
                        && filter.accept(new SeriesID(dimValueList,
                                metricNameList.get(i)))) {
                    metrixValueList.add(metricVal);
                    validMetric++;
                } else {
                    metrixValueList.add(null);
                }
            }

            if (validMetric > 0) {
                hasNext = true;
                return;
            }
        }
    }

    /**
     * Dimensions get a DataValueEncoder for integer codes, while metrics keep the plain Encoder,
     * which is used only for its validity check.
     */
    private void createEncoders(VarList varList) {
        dimEncoders = new DataValueEncoder[dimIndexArray.length];
        for (int i = 0; i < dimIndexArray.length; i++) {
            Variable var = varList.getVar(dimIndexArray[i]);
            dimEncoders[i] = new DataValueEncoder(var.getEncoder());
        }
        metricEncoders = new Encoder[metricIndexArray.length];
        for (int i = 0; i < metricIndexArray.length; i++) {
            Variable var = varList.getVar(metricIndexArray[i]);
            metricEncoders[i] = var.getEncoder();
        }
    }

}
