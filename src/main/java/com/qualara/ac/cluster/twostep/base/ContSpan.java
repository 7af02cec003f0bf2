/*
 * Tracks, for a chosen set of column indices, the largest and smallest value seen across rows of
 * doubles. It can also merge another span and write itself to, or read itself from, a binary
 * stream. The constructor seeds max with -Double.MAX_VALUE and min with Double.MAX_VALUE, so the
 * first update replaces both bounds.
 */
package com.qualara.ac.cluster.twostep.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The max and min of some continuous variables in a block of data.
 */
public class ContSpan implements Mergeable<ContSpan>, ACSerializable {
    public String copyright() {return "Copyright IBM Corp. 2011";}

    /**
     * Equals the length of contInd. It stays 0 when no indices are given, and then update changes
     * nothing.
     */
    public int numCont = 0;
    public double[] max = null;
    public double[] min = null;
    public int[] contInd = null;

    public ContSpan() {

    }

    /**
     * Example: with contInd {0,2}, updating with the row {5,9,1} gives max {5,1} and min {5,1},
     * because column 0 holds 5 and column 2 holds 1.
     */
    public ContSpan(int[] pcontInd) {
        contInd = pcontInd;
        if (contInd != null && contInd.length > 0) {
            numCont = contInd.length;
            max = new double[numCont];
            min = new double[numCont];
            for (int i = 0; i < numCont; i++) {
                max[i] = -Double.MAX_VALUE;
                min[i] = Double.MAX_VALUE;
            }
        }
    }

    public boolean update(double[] rec) {
        // A row is skipped when it is null or is not longer than the last index in contInd. The
        // method returns true in every case.
        if (numCont > 0 && contInd != null
                && contInd.length == numCont
                && rec != null && rec.length > contInd[numCont - 1]) {
            for (int i = 0; i < numCont; i++) {
                if (max[i] < rec[contInd[i]])
                    max[i] = rec[contInd[i]];
                if (min[i] > rec[contInd[i]])
                    min[i] = rec[contInd[i]];
            }
        }
        return true;
    }

    /**
     * Writes max, min, contInd, then numCont. readObject reads in the same order, so the two
     * methods must change together.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeDoubleArray(max, dataOutput);
        ACSerializationUtils.writeDoubleArray(min, dataOutput);
        ACSerializationUtils.writeIntArray(contInd, dataOutput);
        dataOutput.writeInt(numCont);
    }

    public Object readObject(DataInput dataInput) throws IOException {
        max = ACSerializationUtils.readDoubleArray(dataInput);
        min = ACSerializationUtils.readDoubleArray(dataInput);
        contInd = ACSerializationUtils.readIntArray(dataInput);
        numCont = dataInput.readInt();
        return this;
    }

    @Override
    public void merge(ContSpan result) {
        if (null != result && null != result.contInd && null != contInd) {
            for (int i = 0; i < result.numCont; i++) {
                if (max[i] < result.max[i])
                    max[i] = result.max[i];
                if (min[i] > result.min[i])
                    min[i] = result.min[i];
            }
        }
    }

    public int getNMerged() {
        return 0;
    }

    public double[] getMax() {
        return max;
    }

    public double[] getMin() {
        return min;
    }

    @Override
    public ContSpan clone() {
        ContSpan contSpan = new ContSpan(this.contInd);
        contSpan.contInd = this.contInd;
        contSpan.max = this.max == null ? null : this.max.clone();
        contSpan.min = this.min == null ? null : this.min.clone();
        contSpan.numCont = this.numCont;
        return contSpan;
    }
}
