/*
 * Keeps three running moments of a continuous target per bin, so impurity, bin means and the
 * overall mean all come from sums alone. Partial statistics combine by adding those sums bin by
 * bin, and writeObject and readObject keep the same array order.
 */
package com.qualara.ac.srf.tree.split;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Split statistics of a continuous target: weight, weighted sum and weighted sum of squares of
 * the target in each bin.
 */
public class RegSplitStatistics extends SplitStatistics {

	private double[] w;
	private double[] sumY;
	private double[] sumY2;

	public RegSplitStatistics() {
	}

	public RegSplitStatistics(int nBins) {
		super(nBins);
		this.w = new double[nBins];
		this.sumY = new double[nBins];
		this.sumY2 = new double[nBins];
	}

	/**
	 * @return estimated bytes the statistics take
	 */
	public static long memBytes(boolean withBias, int nBins) {
		// Uses three doubles per bin: 10 bins give 16 + 240 = 256 bytes, which is doubled when
		// withBias is set.
		return (withBias ? 2L : 1L) * (16L + 24L * nBins);
	}

	@Override
	public void update(int bin, double y, double weight) {
		w[bin] += weight;
		sumY[bin] += weight * y;
		// Storing the sum of squares lets impurity be computed later without keeping the cases.
		sumY2[bin] += weight * y * y;
	}

	@Override
	public void merge(SplitStatistics other) {
		// The other object must be of this class and have at least as many bins as this one.
		RegSplitStatistics o = (RegSplitStatistics) other;
		for (int b = 0; b < nBins; b++) {
			w[b] += o.w[b];
			sumY[b] += o.sumY[b];
			sumY2[b] += o.sumY2[b];
		}
	}

	@Override
	public double getWeight(int bin) {
		return w[bin];
	}

	@Override
	public double impurity(List<Integer> bins) {
		double sw = 0, sy = 0, sy2 = 0;
		for (int b : bins) {
			sw += w[b];
			sy += sumY[b];
			sy2 += sumY2[b];
		}
		// This is the weighted sum of squared deviations from the mean. Example: targets 1 and 3
		// with weight 1 each give 10 - 16/2 = 2. The floor at 0 stops rounding from making it
		// negative.
		return sw > 0 ? Math.max(0, sy2 - sy * sy / sw) : 0;
	}

	/**
	 * Mean of the target in the bin.
	 */
	@Override
	public double orderingValue(int bin) {
		// An empty bin orders as 0.
		return w[bin] > 0 ? sumY[bin] / w[bin] : 0;
	}

	/**
	 * @return the weighted mean of the target over all bins
	 */
	public double getTotalAvgY() {
		double sw = 0, sy = 0;
		for (int b = 0; b < nBins; b++) {
			sw += w[b];
			sy += sumY[b];
		}
		// Gives NaN when there is no weight, and RFTree.setScore then stores that NaN as the node
		// score.
		return sw > 0 ? sy / sw : Double.NaN;
	}

	public void writeObject(DataOutput out) throws IOException {
		out.writeInt(nBins);
		ACSerializationUtils.writeDoubleArray(w, out);
		ACSerializationUtils.writeDoubleArray(sumY, out);
		ACSerializationUtils.writeDoubleArray(sumY2, out);
	}

	public Object readObject(DataInput in) throws IOException {
		nBins = in.readInt();
		w = ACSerializationUtils.readDoubleArray(in);
		sumY = ACSerializationUtils.readDoubleArray(in);
		sumY2 = ACSerializationUtils.readDoubleArray(in);
		return this;
	}
}
