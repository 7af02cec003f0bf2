/*
 * Gathers the weight of each target category in each bin and derives from it what split search
 * needs: the case weight of a bin, the Gini impurity of any group of bins, a value for ordering
 * bins, and the rounded category totals. Partial statistics are summed with merge. writeObject and
 * readObject use the same field order.
 */
package com.qualara.ac.srf.tree.split;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Split statistics of a categorical target: the weight of each target category in each bin.
 */
public class ClsSplitStatistics extends SplitStatistics {

	private int nCategories;
	private double[][] weights;

	public ClsSplitStatistics() {
	}

	public ClsSplitStatistics(int nBins, int nCategories) {
		super(nBins);
		this.nCategories = nCategories;
		this.weights = new double[nBins][nCategories];
	}

	/**
	 * @return estimated bytes the statistics take
	 */
	public static long memBytes(boolean withBias, int nCategories, int nBins) {
		// Example: 3 categories and 10 bins give 16 + 240 = 256 bytes, which is doubled to 512
		// when withBias is set.
		return (withBias ? 2L : 1L) * (16L + 8L * nCategories * nBins);
	}

	@Override
	public void update(int bin, double y, double weight) {
		// The target value must already be a category index below nCategories and the bin must be
		// below nBins, or the array access throws.
		this.weights[bin][(int) y] += weight;
	}

	@Override
	public void merge(SplitStatistics other) {
		// The other object must be of this class and have at least as many bins and categories as
		// this one.
		double[][] o = ((ClsSplitStatistics) other).weights;
		for (int b = 0; b < nBins; b++)
			for (int c = 0; c < nCategories; c++)
				this.weights[b][c] += o[b][c];
	}

	@Override
	public double getWeight(int bin) {
		double w = 0;
		for (double v : this.weights[bin])
			w += v;
		return w;
	}

	@Override
	public double impurity(List<Integer> bins) {
		double[] f = new double[nCategories];
		double total = 0;
		for (int b : bins)
			for (int c = 0; c < nCategories; c++) {
				f[c] += weights[b][c];
				total += weights[b][c];
			}
		// No bins or no weight gives 0 instead of a division by zero.
		if (total <= 0)
			return 0;
		double sq = 0;
		for (double v : f)
			sq += v * v;
		// This is weighted Gini: the total times one minus the sum of squared shares. Example:
		// category weights 6 and 4 give 10 - 52/10 = 4.8.
		return total - sq / total;
	}

	/**
	 * Share of the category that is most frequent in the whole node.
	 */
	@Override
	public double orderingValue(int bin) {
		// Ties keep the lower category index.
		long[] freq = getTargetCatFrequency();
		int major = 0;
		for (int c = 1; c < nCategories; c++)
			if (freq[c] > freq[major])
				major = c;
		double w = getWeight(bin);
		return w > 0 ? weights[bin][major] / w : 0;
	}

	/**
	 * @return the weight of each target category over all bins, rounded to whole counts
	 */
	public long[] getTargetCatFrequency() {
		long[] freq = new long[nCategories];
		for (int c = 0; c < nCategories; c++) {
			double s = 0;
			for (int b = 0; b < nBins; b++)
				s += weights[b][c];
			freq[c] = Math.round(s);
		}
		return freq;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(nBins);
		out.writeInt(nCategories);
		for (double[] w : weights)
			ACSerializationUtils.writeDoubleArray(w, out);
	}

	public Object readObject(DataInput in) throws IOException {
		nBins = in.readInt();
		nCategories = in.readInt();
		weights = new double[nBins][];
		for (int b = 0; b < nBins; b++)
			weights[b] = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
