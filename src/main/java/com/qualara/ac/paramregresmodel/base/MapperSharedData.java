/*
 * Pairs an array of estimates with a bit set and moves them through DataOutput and DataInput.
 * readObject must read the fields in the order writeObject wrote them.
 */
package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The final estimates and their redundancy, shared with the mappers of the goodness of fit.
 */
public class MapperSharedData implements ACSerializable {

    /**
     * Both fields stay null until the setters run, and writeObject passes them on as they are.
     */
    private double[] estParams = null;
    private CCBitSet ccbit = null;

    public double[] getEstParams() {
        return estParams;
    }

    public void setEstParams(double[] estParams) {
        this.estParams = estParams;
    }

    public CCBitSet getCcbit() {
        return ccbit;
    }

    public void setCcbit(CCBitSet ccbit) {
        this.ccbit = ccbit;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        ACSerializationUtils.writeDoubleArray(estParams, out);
        ACSerializationUtils.writeCCBitSet(ccbit, out);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        // Reads in the same order as writeObject, array first and then bit set, because swapping
        // them would misread the stream.
        estParams = ACSerializationUtils.readDoubleArray(in);
        ccbit = ACSerializationUtils.readCCBitSet(in);
        return this;
    }
}
