/*
 * Holds the list of DistParamComb entries and writes it as a count followed by each entry's own
 * encoding; readObject reverses that and rebuilds the entries in the same order.
 */
package com.qualara.ac.paramregresmodel.repLL;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The fitted distributions with their estimates, whose log-likelihoods are to be reported.
 */
public class DistParamCombList implements ACSerializable {

    private ArrayList<DistParamComb> distParamCombList = new ArrayList<DistParamComb>();

    public DistParamCombList() {
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show through.
     */
    public DistParamCombList(ArrayList<DistParamComb> distParamCombList) {
        this.distParamCombList = distParamCombList;
    }

    public ArrayList<DistParamComb> getDistParamCombList() {
        return distParamCombList;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        // The count comes first so readObject knows how many entries follow; the entries are then
        // written in list order.
        out.writeInt(distParamCombList.size());
        for (DistParamComb comb : distParamCombList) {
            comb.writeObject(out);
        }
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        int n = in.readInt();
        // Replaces any earlier list instead of appending, and each entry is read into a fresh
        // DistParamComb.
        distParamCombList = new ArrayList<DistParamComb>(n);
        for (int i = 0; i < n; i++) {
            DistParamComb comb = new DistParamComb();
            comb.readObject(in);
            distParamCombList.add(comb);
        }
        return this;
    }
}
