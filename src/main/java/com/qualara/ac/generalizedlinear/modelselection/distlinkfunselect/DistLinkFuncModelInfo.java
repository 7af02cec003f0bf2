package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A model fitted for a distribution and link function combination: its estimates, the gradient
 * and information matrix at them, which kind of information matrix that is (1 expected, 2
 * observed), the estimated scale or ancillary parameter, and the average squared error of its
 * predictions.
 */
public class DistLinkFuncModelInfo implements DistLinkHistoryInf, ACSerializable, Comparable<DistLinkFuncModelInfo> {

	private DistLinkFuncComb distLinkFuncComb = null;
	private double ase = Double.NaN;
	private double[] beta = null;
	private double[] gradient = null;
	private DenseSymMatrix hessian = null;
	private int accumStatsIndicator = 0;
	private double estPhiK = Double.NaN;

	public DistLinkFuncModelInfo() {
	}

	public DistLinkFuncModelInfo(DistLinkFuncComb distLinkFuncComb, double ase, double[] beta, double[] gradient,
			DenseSymMatrix hessian, int accumStatsIndicator, double estPhiK) {
		this.distLinkFuncComb = distLinkFuncComb;
		this.ase = ase;
		this.beta = beta;
		this.gradient = gradient;
		this.hessian = hessian;
		this.accumStatsIndicator = accumStatsIndicator;
		this.estPhiK = estPhiK;
	}

	@Override
	public DistLinkFuncComb getDistLinkFuncComb() {
		return distLinkFuncComb;
	}

	@Override
	public double getASE() {
		return ase;
	}

	public double[] getBeta() {
		return beta;
	}

	public double[] getGradient() {
		return gradient;
	}

	public DenseSymMatrix getHessian() {
		return hessian;
	}

	public int getAccumStatsIndicator() {
		return accumStatsIndicator;
	}

	/**
	 * @return the estimated scale (or negative binomial ancillary parameter), missing when it is
	 *         not estimated
	 */
	public double getEstPhiK() {
		return estPhiK;
	}

	/**
	 * Orders by average squared error, a missing one last.
	 */
	@Override
	public int compareTo(DistLinkFuncModelInfo other) {
		double a = Double.isNaN(ase) ? Double.POSITIVE_INFINITY : ase;
		double b = Double.isNaN(other.ase) ? Double.POSITIVE_INFINITY : other.ase;
		return Double.compare(a, b);
	}

	@Override
	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeObject(DistLinkFuncComb.class, distLinkFuncComb, out);
		out.writeDouble(ase);
		ACSerializationUtils.writeDoubleArray(beta, out);
		ACSerializationUtils.writeDoubleArray(gradient, out);
		out.writeBoolean(hessian != null);
		if (hessian != null) {
			hessian.writeObject(out);
		}
		out.writeInt(accumStatsIndicator);
		out.writeDouble(estPhiK);
	}

	@Override
	public Object readObject(DataInput in) throws IOException {
		distLinkFuncComb = ACSerializationUtils.readObject(DistLinkFuncComb.class, in);
		ase = in.readDouble();
		beta = ACSerializationUtils.readDoubleArray(in);
		gradient = ACSerializationUtils.readDoubleArray(in);
		if (in.readBoolean()) {
			hessian = new DenseSymMatrix();
			hessian.readObject(in);
		}
		accumStatsIndicator = in.readInt();
		estPhiK = in.readDouble();
		return this;
	}
}
