/*
 * Holds one pair of distribution type and value per fitted distribution. It serializes them as a
 * count followed, for each pair, by the type's enum ordinal and then the value. readObject
 * rebuilds the pairs in the same order.
 */
package com.qualara.ac.paramregresmodel.repLL;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.paramregresmodel.base.enums.DistributionType;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The objective (minus the reported log-likelihood) of each fitted distribution over the data.
 */
public class RepLLResultList implements ACSerializable {

    private List<Tuple2<DistributionType, Double>> repLLResultList = new ArrayList<Tuple2<DistributionType, Double>>();

    public List<Tuple2<DistributionType, Double>> getRepLLResultList() {
        return repLLResultList;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(repLLResultList.size());
        for (Tuple2<DistributionType, Double> result : repLLResultList) {
            // The type is stored by ordinal, so DistributionType's constant order must match
            // between writer and reader. For example, ordinal 2 reads back as values()[2], and an
            // ordinal outside the range fails on read.
            out.writeInt(result.first.ordinal());
            out.writeDouble(result.second);
        }
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        int n = in.readInt();
        // Replaces any earlier list instead of appending to it.
        repLLResultList = new ArrayList<Tuple2<DistributionType, Double>>(n);
        for (int i = 0; i < n; i++) {
            DistributionType dist = DistributionType.values()[in.readInt()];
            repLLResultList.add(new Tuple2<DistributionType, Double>(dist, in.readDouble()));
        }
        return this;
    }
}
