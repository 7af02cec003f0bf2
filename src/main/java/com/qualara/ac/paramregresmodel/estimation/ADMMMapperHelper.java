/*
 * Unpacks the single record that the ADMM mapper hands its client into an existing ADMMResult,
 * reading fields by position. List fields become double arrays, and the redundancy list becomes a
 * bit set.
 */
package com.qualara.ac.paramregresmodel.estimation;

import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.Record;
import com.qualara.math.statistics.CCBitSet;

/**
 * Reads what the ADMM mapper sends its client: one record of the estimates (list), the
 * redundancy (list of 1 and 0), the indicator, the search direction (list) and the iteration.
 */
public class ADMMMapperHelper {

    public static void extractResultFromADMMMapper(RecordIterator iterator, ADMMResult result) {
        // An empty iterator leaves the result untouched, and only the first record is ever read.
        if (!iterator.hasNext()) {
            return;
        }
        Record record = iterator.next();
        result.setEstParams(toDoubles(record.getField(0)));
        // A missing or non-list redundancy field keeps the result's previous redundancy. For
        // example, the list 1, 0, 1 sets bits 0 and 2 and clears bit 1.
        double[] redun = toDoubles(record.getField(1));
        if (redun != null) {
            CCBitSet bits = new CCBitSet(redun.length);
            for (int i = 0; i < redun.length; i++) {
                bits.set(i, redun[i] != 0);
            }
            result.setRedun(bits);
        }
        // The indicator and iteration fields must hold numbers; any fraction is truncated to int.
        result.setIndicator(((Number) record.getField(2).getUnderlyingValue()).intValue());
        result.setDirection(toDoubles(record.getField(3)));
        result.setNIter(((Number) record.getField(4).getUnderlyingValue()).intValue());
    }

    private static double[] toDoubles(DataVal value) {
        // Gives null rather than an empty array for an absent or non-list value, and each element
        // must be numeric.
        if (value == null || value.getDataType() != DataVal.DataType.LIST) {
            return null;
        }
        ListVal list = (ListVal) value;
        double[] result = new double[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Number) list.getElement(i).getUnderlyingValue()).doubleValue();
        }
        return result;
    }
}
