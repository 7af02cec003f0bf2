package com.qualara.ac.paramregresmodel.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.analyticframework.api.pull.RecordIterator;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Common state of the likelihood accumulators of parametric regression: the objective (the
 * log-likelihood, turned into its negative by changeSign so that it is minimised), the reported
 * log-likelihood term kept apart from the objective, and the gradient and Hessian over the
 * nEstParams estimated parameters. compIndicator says what is accumulated: 1 the objective only,
 * 2 also the gradient, 3 also the Hessian.
 */
public class BaseAccumStats implements ACSerializable {

    private static final long serialVersionUID = 1L;

    protected int nEstParams = 0;
    protected int compIndicator = 1;
    protected double objFun = 0.0;
    protected double reportedObjFun = 0.0;
    protected double[] gradient = null;
    protected DenseSymMatrix hessian = null;

    public BaseAccumStats() {
    }

    /**
     * @param nEstParams the number of estimated parameters, the size of gradient and Hessian
     * @param compIndicator 1 objective only, 2 with gradient, 3 with gradient and Hessian
     */
    public BaseAccumStats(int nEstParams, int compIndicator) {
        this.nEstParams = nEstParams;
        this.compIndicator = compIndicator;
        this.gradient = new double[nEstParams];
        this.hessian = new DenseSymMatrix(nEstParams);
    }

    /**
     * Accumulates the records of a record iterator; the subclasses that read records override it.
     */
    public void updateForIterator(RecordIterator recordIterator) {
        throw new UnsupportedOperationException(getClass().getName() + " does not read records");
    }

    /**
     * Turns the accumulated log-likelihood and its derivatives into those of the objective to be
     * minimised (and back).
     */
    public void changeSign() {
        this.objFun = -this.objFun;
        this.reportedObjFun = -this.reportedObjFun;
        if (this.gradient != null) {
            for (int i = 0; i < this.gradient.length; i++) {
                this.gradient[i] = -this.gradient[i];
            }
        }
        if (this.hessian != null) {
            this.hessian.changeSign();
        }
    }

    /**
     * Adds the totals of another accumulator over the same parameters.
     */
    public void merge(BaseAccumStats other) {
        if (other == null) {
            return;
        }
        this.objFun += other.objFun;
        this.reportedObjFun += other.reportedObjFun;
        if (this.gradient != null && other.gradient != null) {
            for (int i = 0; i < this.gradient.length; i++) {
                this.gradient[i] += other.gradient[i];
            }
        }
        if (this.hessian != null && other.hessian != null) {
            this.hessian.computeAXpY(1.0, other.hessian);
        }
    }

    public int getNEstParams() {
        return nEstParams;
    }

    public int getCompIndicator() {
        return compIndicator;
    }

    public double getObjFun() {
        return objFun;
    }

    public double getReportedObjFun() {
        return reportedObjFun;
    }

    public double[] getGradient() {
        return gradient;
    }

    public DenseSymMatrix getHessian() {
        return hessian;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeInt(nEstParams);
        out.writeInt(compIndicator);
        out.writeDouble(objFun);
        out.writeDouble(reportedObjFun);
        for (int i = 0; i < nEstParams; i++) {
            out.writeDouble(gradient[i]);
        }
        hessian.writeObject(out);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        nEstParams = in.readInt();
        compIndicator = in.readInt();
        objFun = in.readDouble();
        reportedObjFun = in.readDouble();
        gradient = new double[nEstParams];
        for (int i = 0; i < nEstParams; i++) {
            gradient[i] = in.readDouble();
        }
        hessian = new DenseSymMatrix();
        hessian.readObject(in);
        return this;
    }
}
