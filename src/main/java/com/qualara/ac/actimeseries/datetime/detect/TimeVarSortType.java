package com.qualara.ac.actimeseries.datetime.detect;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Tracks whether the values of a time field arrive in sorted order: values are fed in record
 * order (update); the sort type is ASCEND while no value is below the one before it, DESCEND
 * while no value is above it, otherwise UNORDERED. The first and last value are kept so that the
 * results of consecutive splits of the data can be joined in order (merge).
 */
public class TimeVarSortType implements ACSerializable {

    private static final long serialVersionUID = -6427319823513893446L;

    private double first = MissingValue.getMissing();
    private double last = MissingValue.getMissing();
    private boolean ascending = true;
    private boolean descending = true;

    public void update(double value, double weight) {
        if (MissingValue.isMissing(value) || !(weight > 0))
            return;
        if (MissingValue.isMissing(first)) {
            first = value;
        } else {
            if (value < last)
                ascending = false;
            if (value > last)
                descending = false;
        }
        last = value;
    }

    /**
     * Joins the result of the split that follows this one in record order.
     */
    public void merge(TimeVarSortType next) {
        if (next == null || MissingValue.isMissing(next.first))
            return;
        if (MissingValue.isMissing(first)) {
            first = next.first;
        } else {
            if (next.first < last)
                ascending = false;
            if (next.first > last)
                descending = false;
        }
        ascending &= next.ascending;
        descending &= next.descending;
        last = next.last;
    }

    /**
     * ASCEND when the values never decrease (a constant field too), DESCEND when they never
     * increase, otherwise UNORDERED.
     */
    public SortType getSortType() {
        if (ascending)
            return SortType.ASCEND;
        if (descending)
            return SortType.DESCEND;
        return SortType.UNORDERED;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(first);
        dataOutput.writeDouble(last);
        dataOutput.writeBoolean(ascending);
        dataOutput.writeBoolean(descending);
    }

    @Override
    public TimeVarSortType readObject(DataInput dataInput) throws IOException {
        first = dataInput.readDouble();
        last = dataInput.readDouble();
        ascending = dataInput.readBoolean();
        descending = dataInput.readBoolean();
        return this;
    }

    @Override
    public String toString() {
        return "TimeVarSortType [" + getSortType() + "]";
    }
}
