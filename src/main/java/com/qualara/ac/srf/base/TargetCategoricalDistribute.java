package com.qualara.ac.srf.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Weighted count of each target category over the training data. It balances the class
 * votes of the leaves when imbalanced data is handled.
 */
public class TargetCategoricalDistribute implements ACSerializable {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	private double[] counts = new double[0];

	public TargetCategoricalDistribute() {
	}

	public TargetCategoricalDistribute(int nCategories) {
		this.counts = new double[nCategories];
	}

	public void add(int category, double weight) {
		this.counts[category] += weight;
	}

	public void merge(TargetCategoricalDistribute other) {
		for (int i = 0; i < this.counts.length; i++) {
			this.counts[i] += other.counts[i];
		}
	}

	public double[] getCounts() {
		return this.counts;
	}

	/**
	 * @return the share of category i in the data, 0 when there is no data
	 */
	public double getProportion(int i) {
		double total = 0;
		for (double c : this.counts) {
			total += c;
		}
		return total > 0 ? this.counts[i] / total : 0.0;
	}

	public void writeObject(DataOutput out) throws IOException {
		ACSerializationUtils.writeDoubleArray(this.counts, out);
	}

	public Object readObject(DataInput in) throws IOException {
		this.counts = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
