package com.qualara.ac.tsc.model;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A dense symmetric matrix, stored as its lower triangle by rows.
 */
public class DSymMat implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private int dim;
	private double[] lower = new double[0];

	public DSymMat() {
	}

	public DSymMat(int dim) {
		Resize(dim);
	}

	public void Resize(int dim) {
		this.dim = dim;
		lower = new double[dim * (dim + 1) / 2];
	}

	public int Dim() {
		return dim;
	}

	public double get(int i, int j) {
		return i >= j ? lower[i * (i + 1) / 2 + j] : lower[j * (j + 1) / 2 + i];
	}

	public void set(int i, int j, double value) {
		if (i >= j) {
			lower[i * (i + 1) / 2 + j] = value;
		} else {
			lower[j * (j + 1) / 2 + i] = value;
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		dim = dataInput.readInt();
		lower = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(dim);
		ACSerializationUtils.writeDoubleArray(lower, dataOutput);
	}
}
