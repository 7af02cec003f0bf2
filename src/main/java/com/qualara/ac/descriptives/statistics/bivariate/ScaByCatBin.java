/*
 * Keeps a running weighted mean together with its total weight for one group of values. Values are
 * fed one at a time by update, or whole bins are folded together by merge, and the pair is written
 * to and read from a stream as two doubles.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ScaByCatBin implements ACSerializable {
	
	private static final long serialVersionUID = 9074188396800767434L;
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	double weight;
	double mean;
	
	/**
	 * An empty bin has weight 0 and mean 0, so a first update(x, w) sets the mean to exactly x.
	 */
	public ScaByCatBin() {
		this(0.0, 0.0);
	}
	
	public ScaByCatBin(double w, double m) {
		weight = w;
		mean = m;
	}
	
	public void writeObject(DataOutput dataOutput) throws IOException
	{
		// The mean goes before the weight, and readObject must read them in that same order.
		dataOutput.writeDouble(mean);
		dataOutput.writeDouble(weight);
	}
	
	public ScaByCatBin readObject(DataInput dataInput) throws IOException
	{
		mean = dataInput.readDouble();
		weight = dataInput.readDouble();
		return this;
	}

	// running weighted mean; weights that are practically zero are ignored
	public void update (
			final double x,
			final double w) {
		// Weights not above 1e-14 are skipped, including zero and negatives, which keeps weight
		// positive for the division. For example, weight 2 and mean 4 with update(10, 1) give
		// weight 3 and mean 4 + 6 / 3 = 6.
		if (w > 1e-14) {
			weight += w;
			mean += w * (x - mean) / weight;
		}
	}

	public void merge (final ScaByCatBin bin) {
		// The other bin enters as one value at its mean with its weight, which yields the pooled
		// mean. Bins (2, 4) and (3, 9) give weight 5 and mean 4 + 3 * 5 / 5 = 7.
		update(bin.mean, bin.weight);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(mean);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(weight);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScaByCatBin other = (ScaByCatBin) obj;
		if (Double.doubleToLongBits(mean) != Double
				.doubleToLongBits(other.mean))
			return false;
		if (Double.doubleToLongBits(weight) != Double
				.doubleToLongBits(other.weight))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "ScaByCatBin [weight=" + weight + ", mean=" + mean + "]";
	}
	
	public double getWeight() {
		return weight;
	}
	public double getMean() {
		return mean;
	}

}
