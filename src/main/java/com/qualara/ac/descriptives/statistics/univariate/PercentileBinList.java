package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The percentile bins of one field in the exact order statistics pass, in ascending order of
 * their intervals.
 */
public class PercentileBinList extends ArrayList<PercentileBin> implements ACSerializable {

    private static final long serialVersionUID = 3049651290935522232L;

    public PercentileBinList() {
        super();
    }

    public PercentileBinList(int initialCapacity) {
        super(Math.max(0, initialCapacity));
    }

    /**
     * Merges the bins of another mapper, bin by bin; both lists come from the same intervals.
     */
    public void merge(PercentileBinList other) {
        if (other == null)
            return;
        if (other.size() != size())
            throw new IllegalStateException("Percentile bin lists of different sizes: " + size() + " and " + other.size());
        for (int i = 0; i < size(); i++)
            get(i).merge(other.get(i));
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(size());
        for (PercentileBin bin : this)
            bin.writeObject(dataOutput);
    }

    @Override
    public PercentileBinList readObject(DataInput dataInput) throws IOException {
        clear();
        int n = dataInput.readInt();
        if (n < 0)
            throw new IOException("Invalid size: " + n);
        for (int i = 0; i < n; i++)
            add(new PercentileBin().readObject(dataInput));
        return this;
    }
}
