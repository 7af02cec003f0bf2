/*
 * Adapts a group function, which accumulates values one at a time, into an aggregation function
 * that reduces a window of an array to one value, skipping missing values.
 */
package com.qualara.ac.tsdp.aggregation;

import com.qualara.ac.tsdp.group.GroupFun;
import com.qualara.math.MissingValue;

public class Group2AggregationAdapter implements AggregationFun {
    public Group2AggregationAdapter(GroupFun groupFun) {
        this.groupFun = groupFun;
    }

    @Override
    public double apply(double[] input, int start, int len) {
        // The same group function serves every call, so it must be reset, or values from an
        // earlier window would leak into this result.
        groupFun.reset();
        // start + len must not exceed the input length, or the array access throws.
        for(int i = start; i < start + len; i++){
            if(!MissingValue.isMissing(input[i])) {
                groupFun.add(input[i]);
            }
        }
        return groupFun.getGroupedValue();
    }

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    protected GroupFun groupFun;
}
