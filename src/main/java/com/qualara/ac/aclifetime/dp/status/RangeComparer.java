package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.aclifetime.dp.base.DPUtils;

import java.util.Comparator;

/**
 * Orders ranges that do not overlap; two ranges that overlap compare equal. A zero-width range at
 * a value therefore finds, in a map ordered this way, the range that holds the value.
 */
public class RangeComparer implements Comparator<DefinedRange> {

    @Override
    public int compare(DefinedRange first, DefinedRange second) {
        if (DPUtils.compareTo(first.getMax(), second.getMin()) < 0) {
            return -1;
        }
        if (DPUtils.compareTo(first.getMin(), second.getMax()) > 0) {
            return 1;
        }
        return 0;
    }
}
