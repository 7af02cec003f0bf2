package com.qualara.ac.srf.tree.split;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.util.List;

/**
 * Target statistics of one predictor in one node, by predictor category (or bin of a
 * continuous predictor), from which binary splits of the node are scored by their impurity.
 */
public abstract class SplitStatistics implements ACSerializable {
	public String copyright() {
		return "Copyright Example Ltd. 2011";
	}

	/** number of predictor categories or bins */
	protected int nBins;

	protected SplitStatistics() {
	}

	protected SplitStatistics(int nBins) {
		this.nBins = nBins;
	}

	public int getNumberOfBins() {
		return this.nBins;
	}

	/**
	 * Adds a case.
	 * @param bin predictor category or bin
	 * @param y target value (category index for a categorical target)
	 * @param weight case weight
	 */
	public abstract void update(int bin, double y, double weight);

	public abstract void merge(SplitStatistics other);

	/**
	 * @return the weight of the cases in the bin
	 */
	public abstract double getWeight(int bin);

	/**
	 * @return the impurity of the cases in the given bins, weighted by their weight: the Gini
	 * impurity times the weight for a categorical target, the sum of squared deviations from the
	 * mean for a continuous one
	 */
	public abstract double impurity(List<Integer> bins);

	/**
	 * @return the value used to order the bins of a nominal predictor for the split search
	 */
	public abstract double orderingValue(int bin);
}
