/*
 * Collects one partial sum of the Hessian, the log-likelihood and its reported part, so that
 * partial results from different tasks can be added into one. merge adds them up, and writeObject
 * and readObject move an instance between tasks. writeObject and readObject must handle the fields
 * in the same order: matrix, then ll, then reportedLL.
 */
package com.qualara.ac.paramregresmodel.comphess;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The Hessian (of minus the log-likelihood) at the final estimates, minus the log-likelihood and
 * its reported part, summed over the data.
 */
public class HessianResult implements ACSerializable, Mergeable<HessianResult> {

    private DenseSymMatrix hessian = null;
    private double ll = 0;
    private double reportedLL = 0;

    public HessianResult() {
    }

    public HessianResult(DenseSymMatrix hessian, double ll, double reportedLL) {
        this.hessian = hessian;
        this.ll = ll;
        this.reportedLL = reportedLL;
    }

    public DenseSymMatrix getHessian() {
        return hessian;
    }

    public double getLL() {
        return ll;
    }

    public double getReportedLL() {
        return reportedLL;
    }

    @Override
    public void merge(HessianResult other) {
        // The two scalar sums are always added. A null matrix on either side counts as nothing to
        // add.
        ll += other.ll;
        reportedLL += other.reportedLL;
        if (hessian == null) {
            // When this side has no matrix yet, it takes the other's matrix reference rather than
            // a copy, so both results then point at one object.
            hessian = other.hessian;
        } else if (other.hessian != null) {
            hessian.computeAXpY(1.0, other.hessian);
        }
    }

    @Override
    public int getNMerged() {
        return 0;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        // The matrix goes first and then the two doubles; readObject reads them back in exactly
        // this order.
        ACSerializationUtils.writeDenseSymMatrix(hessian, out);
        out.writeDouble(ll);
        out.writeDouble(reportedLL);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        // Overwrites all three fields of this instance in the order writeObject used and returns
        // the same object.
        hessian = ACSerializationUtils.readDenseSymMatrix(in);
        ll = in.readDouble();
        reportedLL = in.readDouble();
        return this;
    }
}
