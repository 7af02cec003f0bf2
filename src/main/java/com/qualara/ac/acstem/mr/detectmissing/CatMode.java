/*
 * Counts how often each category index occurs among the non-missing values of a field, and reports
 * the index with the highest count. The count table grows when a larger index arrives. merge adds
 * another table element by element. A table is written and read as its length followed by each
 * count.
 */
package com.qualara.ac.acstem.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The mode of a categorical field whose values are category indexes 0..n-1; on a tie the
 * smallest index wins.
 */
public class CatMode implements MeanOrMode, ACSerializable {

    private static final long serialVersionUID = -3717591416325151740L;

    /**
     * Holds the count for each category index; its length is the larger of the constructor's size
     * and the largest index seen plus one.
     */
    private long[] counts;

    public CatMode() {
        this(0);
    }

    /**
     * @param nCategories the number of categories of the field
     */
    public CatMode(int nCategories) {
        counts = new long[nCategories];
    }

    @Override
    public void updateValue(double value) {
        if (!MissingValue.isMissing(value)) {
            // The cast truncates toward zero, so 2.7 is counted as category 2.
            int index = (int) value;
            // An index past the table grows it to index + 1 and keeps the earlier counts; with 3
            // categories, a value of 5 grows the table to 6.
            if (index >= counts.length) {
                long[] more = new long[index + 1];
                System.arraycopy(counts, 0, more, 0, counts.length);
                counts = more;
            }
            // A negative index is not counted.
            if (index >= 0) {
                counts[index]++;
            }
        }
    }

    @Override
    public void merge(ACSerializable other) {
        long[] o = ((CatMode) other).counts;
        if (o.length > counts.length) {
            long[] more = new long[o.length];
            System.arraycopy(counts, 0, more, 0, counts.length);
            counts = more;
        }
        for (int i = 0; i < o.length; i++) {
            counts[i] += o[i];
        }
    }

    @Override
    public double getValue() {
        int mode = -1;
        for (int i = 0; i < counts.length; i++) {
            // Because the comparison is strict, a tie keeps the earlier index: counts {2, 5, 5}
            // give mode 1.
            if (counts[i] > 0 && (mode < 0 || counts[i] > counts[mode])) {
                mode = i;
            }
        }
        return mode < 0 ? MissingValue.getMissing() : mode;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(counts.length);
        for (long c : counts) {
            dataOutput.writeLong(c);
        }
    }

    @Override
    public CatMode readObject(DataInput dataInput) throws IOException {
        counts = new long[dataInput.readInt()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = dataInput.readLong();
        }
        return this;
    }
}
