/*
 * Holds the outcome of the start-value fit: the coefficient array, a bit set of redundancy flags
 * and a variance. Setters fill it in, and writeObject and readObject move it between tasks in a
 * fixed order.
 */
package com.qualara.ac.paramregresmodel.initparam;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The start values of the regression coefficients from the least squares fit of the log times,
 * which of them are not redundant, and the fit's residual deviation.
 */
public class InitParamResults implements ACSerializable {

    private double[] param = null;
    private CCBitSet redun = null;
    /**
     * Stays NaN until setVariance is called, so an unset variance stays distinct from zero even
     * after a write and read.
     */
    private double variance = Double.NaN;

    public double[] getParam() {
        return param;
    }

    public void setParam(double[] param) {
        this.param = param;
    }

    public CCBitSet getRedun() {
        return redun;
    }

    public void setRedun(CCBitSet redun) {
        this.redun = redun;
    }

    public double getVariance() {
        return variance;
    }

    public void setVariance(double variance) {
        this.variance = variance;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        // Writes param, then redun, then variance; readObject must keep the same order.
        ACSerializationUtils.writeDoubleArray(param, out);
        ACSerializationUtils.writeCCBitSet(redun, out);
        out.writeDouble(variance);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        // Replaces all three fields and returns this same instance.
        param = ACSerializationUtils.readDoubleArray(in);
        redun = ACSerializationUtils.readCCBitSet(in);
        variance = in.readDouble();
        return this;
    }
}
