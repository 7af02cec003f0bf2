/*
 * Accumulates provisional means and cross products over the values a map or reduce step sees, and
 * optionally the range of those values. States combine pairwise through merge. writeObject writes
 * the ProvMeans, then a flag saying whether a range is present, then its min and max, and
 * readObject reads them back in that same order. writeObject needs provMeans to be set. nMerged is
 * not written, so a state that has been read starts again at 1.
 */
package com.qualara.ac.acstem.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.acmath.accumstats.ProvMeans;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The provisional means and cross products a map or reduce step accumulates, with the range of
 * the values it saw (if it tracked one). Merging adds the sums and widens the range.
 */
public class ProvMeansState implements ACSerializable, Mergeable<ProvMeansState> {

    private static final long serialVersionUID = -3209541781163717044L;

    private ProvMeans provMeans;

    private MinMaxValues minMaxValue;

    /** the number of states merged into this one, itself included; not serialized */
    private transient int nMerged = 1;

    public ProvMeansState() {
    }

    public ProvMeansState(ProvMeans provMeans) {
        this.provMeans = provMeans;
    }

    public ProvMeans getProvMeans() {
        return provMeans;
    }

    public MinMaxValues getMinMaxValue() {
        return minMaxValue;
    }

    public void setMinMaxValue(MinMaxValues minMaxValue) {
        this.minMaxValue = minMaxValue;
    }

    @Override
    public void merge(ProvMeansState other) {
        if (other == null) {
            return;
        }
        // An empty state takes a reference to the other's ProvMeans instead of merging into it.
        if (provMeans == null) {
            provMeans = other.provMeans;
        } else if (other.provMeans != null) {
            provMeans.merge(other.provMeans);
        }
        // MinMaxValues.merge ignores null, so when either side has no range the other side's range
        // is kept.
        if (minMaxValue == null) {
            minMaxValue = other.minMaxValue;
        } else {
            minMaxValue.merge(other.minMaxValue);
        }
        // Merging a state that counts 1 into one that counts 2 gives 3.
        nMerged += other.nMerged;
    }

    @Override
    public int getNMerged() {
        return nMerged;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        provMeans.writeObject(dataOutput);
        dataOutput.writeBoolean(minMaxValue != null);
        if (minMaxValue != null) {
            dataOutput.writeDouble(minMaxValue.getMin());
            dataOutput.writeDouble(minMaxValue.getMax());
        }
    }

    @Override
    public ProvMeansState readObject(DataInput dataInput) throws IOException {
        provMeans = new ProvMeans();
        provMeans.readObject(dataInput);
        minMaxValue = null;
        if (dataInput.readBoolean()) {
            // The min is read before the max, which matches the order writeObject uses.
            double min = dataInput.readDouble();
            minMaxValue = new MinMaxValues(min, dataInput.readDouble());
        }
        return this;
    }
}
