package com.qualara.ac.aclifetime.dp.record;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.Traversable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;

/**
 * The records a survival time filter keeps, encoded: a row as wide as the variable list plus one,
 * missing (NaN) except for the begin, end, truncation and interval times, the frequency, the status
 * code, the codes of the strata, groups and predictors, each at its field's index, and the status
 * code again in the last element (read there when there is no status field).
 */
public class SurvivalTimeEncodedRecordIterator implements Traversable<double[]> {

    private final RecordIterator records;

    private final SurvivalTimeRecordFilter filter;

    private final int width;

    private double[] next = null;

    public SurvivalTimeEncodedRecordIterator(RecordIterator records, DPSettings settings, VarList varList) {
        this.records = records;
        this.filter = new SurvivalTimeRecordFilter(settings, varList);
        this.width = varList.size() + 1;
    }

    @Override
    public boolean hasNext() {
        while (next == null && records.hasNext()) {
            if (filter.preprocessRecord(records.next())) {
                next = encode();
            }
        }
        return next != null;
    }

    @Override
    public double[] next() {
        hasNext();
        double[] result = next;
        next = null;
        return result;
    }

    /**
     * The subject of the row next() returned last.
     */
    public DataVal getSubjectId() {
        return filter.getSubjectId();
    }

    private double[] encode() {
        double[] row = ArrayUtils.newArray(width, Double.NaN);
        put(row, filter.getBeginIndex(), filter.getBeginTime());
        put(row, filter.getEndIndex(), filter.getEndTime());
        put(row, filter.getTruncationIndex(), filter.getTruncateTime());
        put(row, filter.getIntervalIndex(), filter.getInterval());
        put(row, filter.getfIndex(), filter.getFrequencyValue());
        double status = StatusType.toInt(filter.getStatus());
        put(row, filter.getStatusIndex(), status);
        row[width - 1] = status;
        putAll(row, filter.getStrataIndexes(), filter.getStrataEncodeList());
        putAll(row, filter.getGroupIndexes(), filter.getGroupEncodeList());
        putAll(row, filter.getPredictorIndexes(), filter.getPredictorList());
        return row;
    }

    private static void put(double[] row, int index, Double value) {
        if (index >= 0 && value != null) {
            row[index] = value;
        }
    }

    private static void putAll(double[] row, int[] indexes, java.util.List<Double> values) {
        if (indexes != null && values != null) {
            for (int i = 0; i < indexes.length && i < values.size(); i++) {
                put(row, indexes[i], values.get(i));
            }
        }
    }
}
