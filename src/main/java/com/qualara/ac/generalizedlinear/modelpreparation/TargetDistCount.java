package com.qualara.ac.generalizedlinear.modelpreparation;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The (frequency weighted) counts of the categories of a categorical target.
 */
public class TargetDistCount implements ACSerializable {

	private double[] distCounts = new double[0];

	public TargetDistCount() {
	}

	/**
	 * @param nCategories the number of categories of the target
	 */
	public TargetDistCount(int nCategories) {
		this.distCounts = new double[Math.max(0, nCategories)];
	}

	/**
	 * Counts category cat (its code) with the weight; codes outside the categories are not
	 * counted.
	 */
	public void update(double cat, double weight) {
		int c = (int) Math.round(cat);
		if (c >= 0 && c < distCounts.length) {
			distCounts[c] += weight;
		}
	}

	public void merge(TargetDistCount other) {
		if (distCounts.length < other.distCounts.length) {
			double[] counts = new double[other.distCounts.length];
			System.arraycopy(distCounts, 0, counts, 0, distCounts.length);
			distCounts = counts;
		}
		for (int i = 0; i < other.distCounts.length; i++) {
			distCounts[i] += other.distCounts[i];
		}
	}

	public double[] getDistCounts() {
		return distCounts;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeDoubleArray(distCounts, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		distCounts = ACSerializationUtils.readDoubleArray(dataInput);
		return this;
	}
}
