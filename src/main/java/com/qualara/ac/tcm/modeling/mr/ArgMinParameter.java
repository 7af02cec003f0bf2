/*
 * Carries one target's model state to ArgMinMapper: the target and selected predictors inherited
 * from ComplexField, plus the residual of the current model and its cost. The mapper feeds
 * getResidual into the Cholesky step and compares each candidate's cost against getCosts.
 * writeObject and readObject stream the parent fields first, then the residual, then the cost, and
 * the two must keep that order.
 */
package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.tcm.modeling.parameter.ComplexField;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ArgMinParameter extends ComplexField implements ACSerializable {

	private static final long serialVersionUID = -9082661844277870988L;

	@Override
	public String copyright() {
		return "Copyright Example Software 2011";
	}

	private double[] residual = null;
	/**
	 * Starts at Double.MAX_VALUE so that, before setResidual is called, any ordinary finite
	 * candidate cost plus epsilon in ArgMinMapper falls below it.
	 */
	private double costs = Double.MAX_VALUE;

	public ArgMinParameter() {

	}

	public ArgMinParameter(ComplexField cf) {
		super(cf);
	}

	public double[] getResidual() {
		return residual;
	}

	/**
	 * Keeps the array reference it is given, and the cost is expected to belong to that residual.
	 */
	public void setResidual(double[] residual, double costs) {
		this.residual = residual;
		this.costs = costs;
	}

	public double getCosts() {
		return costs;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);
		ACSerializationUtils.writeDoubleArray(residual, dataOutput);
		dataOutput.writeDouble(costs);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads in exactly the order writeObject writes: parent fields, residual array, then cost.
		super.readObject(dataInput);
		residual = ACSerializationUtils.readDoubleArray(dataInput);
		costs = dataInput.readDouble();
		return this;
	}

	@Override
	public String toString() {
		return "ArgMinParameter [" + super.toString() + ",\nresidual="
				+ Arrays.toString(residual) + "]";
	}

}
