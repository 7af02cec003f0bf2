/*
 * Holds the point where the mappers evaluate the objective, plus the flags and extras that travel
 * with it. It carries the estimates, an indicator of how far to go (objective, gradient or
 * Hessian), the redundancy bits, a search direction and an iteration count. Setters fill the
 * fields one at a time, as ADMMMapperHelper does from the mapper record. writeObject and
 * readObject move the whole state between controller and tasks.
 */
package com.qualara.ac.paramregresmodel.estimation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the mappers compute the statistics at: the estimates, the redundancy of the parameters and
 * the indicator (0 objective, 1 objective at the step-halving points, 2 and gradient, 3 and
 * Hessian), as the ADMM mapper sends them to its client or the controller shares them.
 */
public class ADMMResult implements ACSerializable {

    private double[] estParams = null;
    /**
     * Defaults to 0, so an unset result asks for the objective only.
     */
    private int indicator = 0;
    private CCBitSet redun = null;
    /**
     * The three-argument constructor does not set direction or nIter, so they stay null and 0
     * unless their setters are called.
     */
    private double[] direction = null;
    private int nIter = 0;

    public ADMMResult() {
    }

    public ADMMResult(double[] estParams, int indicator, CCBitSet redun) {
        this.estParams = estParams;
        this.indicator = indicator;
        this.redun = redun;
    }

    public double[] getEstParams() {
        return estParams;
    }

    public void setEstParams(double[] estParams) {
        this.estParams = estParams;
    }

    public int getIndicator() {
        return indicator;
    }

    public void setIndicator(int indicator) {
        this.indicator = indicator;
    }

    public CCBitSet getRedun() {
        return redun;
    }

    public void setRedun(CCBitSet redun) {
        this.redun = redun;
    }

    public double[] getDirection() {
        return direction;
    }

    public void setDirection(double[] direction) {
        this.direction = direction;
    }

    public int getNIter() {
        return nIter;
    }

    public void setNIter(int nIter) {
        this.nIter = nIter;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        // The fields are written in a fixed order that readObject mirrors, so adding or reordering
        // a field means changing both methods together.
        ACSerializationUtils.writeDoubleArray(estParams, out);
        out.writeInt(indicator);
        ACSerializationUtils.writeCCBitSet(redun, out);
        ACSerializationUtils.writeDoubleArray(direction, out);
        out.writeInt(nIter);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        // Replaces every field of this instance and returns it, so a reused object keeps nothing
        // from its previous contents.
        estParams = ACSerializationUtils.readDoubleArray(in);
        indicator = in.readInt();
        redun = ACSerializationUtils.readCCBitSet(in);
        direction = ACSerializationUtils.readDoubleArray(in);
        nIter = in.readInt();
        return this;
    }
}
