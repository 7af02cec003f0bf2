/*
 * Keeps the count, mean and sum of squared deviations of a stream of values in one pass, and
 * combines two partial summaries with the pairwise formula. writeObject and readObject move the
 * three fields in the same order.
 */
package com.qualara.ac.stp.base;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Count, mean and sum of squared deviations of a stream of values, updated one value at a time
 * and merged from parts.
 */
public class FeaturesMeanVariance implements ACSerializable {

	private static final long serialVersionUID = 8185513349711335925L;

	private long count;
	private double mean;
	private double sumSq;

	public void update(double value) {
		count++;
		double d = value - mean;
		mean += d / count;
		// This uses d from the old mean and value - mean from the new one: adding 2 then 4 gives
		// count 2, mean 3 and sumSq 2.
		sumSq += d * (value - mean);
	}

	public void merge(FeaturesMeanVariance other) {
		if (other == null || other.count == 0) {
			return;
		}
		long n = count + other.count;
		double d = other.mean - mean;
		sumSq += other.sumSq + d * d * count * other.count / n;
		mean += d * other.count / n;
		count = n;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeLong(count);
		dataOutput.writeDouble(mean);
		dataOutput.writeDouble(sumSq);
	}

	@Override
	public FeaturesMeanVariance readObject(DataInput dataInput) throws IOException {
		count = dataInput.readLong();
		mean = dataInput.readDouble();
		sumSq = dataInput.readDouble();
		return this;
	}
}
