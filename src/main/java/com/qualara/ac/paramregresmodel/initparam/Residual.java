/*
 * Keeps one running double total of weighted squared residuals. Map tasks grow it with add, and
 * merge combines partial totals by adding the other instance's total into this one. It is
 * serialized as that single double, and readObject fills the receiving instance and returns it.
 */
package com.qualara.ac.paramregresmodel.initparam;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The weighted sum of squared residuals of the log times from the start values.
 */
public class Residual implements ACSerializable, Mergeable<Residual> {

    private double residual = 0;

    public Residual() {
    }

    public Residual(double residual) {
        this.residual = residual;
    }

    public double getResidual() {
        return residual;
    }

    /**
     * Callers pass the already weighted square. For example, a weight of 2 and a residual of 0.5
     * add 0.5.
     */
    public void add(double squaredResidual) {
        residual += squaredResidual;
    }

    @Override
    public void merge(Residual other) {
        residual += other.residual;
    }

    @Override
    public int getNMerged() {
        return 0;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeDouble(residual);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        residual = in.readDouble();
        return this;
    }
}
