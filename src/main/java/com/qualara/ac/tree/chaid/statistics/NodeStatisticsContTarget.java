package com.qualara.ac.tree.chaid.statistics;

import com.qualara.utilities.functional.Tuple3;

/**
 * Summary statistics for a continuous target node. Refer to {@link SummaryStatistics} for
 * details.
 * <p>
 * This class should NOT be used directly. Use {@link NodeStatisticsFactory} to get
 * compatible instance.
 */
public class NodeStatisticsContTarget extends NodeStatistics {
	public @Override String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** Unweighted case count */
	private double count = 0.0;
	/** Unweighted mean */
	private double mean = 0.0;
	/** Unweighted variance */
	private double variance = 0.0;
	/** Weighted case count */
	private double weightedCount = 0.0;
	/** Weighted mean */
	private double weightedMean = 0.0;
	/** Weighted variance */
	private double weightedVariance = 0.0;
	/** Standard deviation */
	private double stdDev = 0.0;

	/**
	 * Get node summary for a node with multiple categories.
	 * @param summaryStatistics summary statistics
	 */
	public NodeStatisticsContTarget(final SummaryStatistics summaryStatistics) {
		// The running totals start at count, mean and variance zero, and each category is pooled
		// into them in turn.
		ContTargetSummaryStatistics stats = (ContTargetSummaryStatistics) summaryStatistics;
		final int predictorNumberOfCats = stats.getPredictorNumberOfCategories();
		for (int x = 0; x < predictorNumberOfCats; x++) {
			// Each call returns the pooled count, mean and variance as one tuple. All three are
			// stored before the next category, so every step pools into consistent totals.
			Tuple3<Double, Double, Double> t = ContTargetSummaryStatistics.addStatistics(count,
							mean, variance, stats.getCount(x), stats.getMean(x), stats
											.getVariance(x));
			count = t._1();
			mean = t._2();
			variance = t._3();

			// Weighted figures are pooled separately, with the same rule, from the weighted
			// per-category values.
			t = ContTargetSummaryStatistics.addStatistics(weightedCount, weightedMean,
							weightedVariance, stats.getWeightedCount(x), stats
											.getWeightedMean(x), stats
											.getWeightedVariance(x));
			weightedCount = t._1();
			weightedMean = t._2();
			weightedVariance = t._3();
		}

		computeStdDev();
	}

	/**
	 * Get node summary for a node with one category.
	 * @param summaryStatistics summary statistics
	 * @param x category index
	 */
	public NodeStatisticsContTarget(final SummaryStatistics summaryStatistics, final int x) {
		final ContTargetSummaryStatistics stat = (ContTargetSummaryStatistics) summaryStatistics;

		this.count = stat.getCount(x);
		this.mean = stat.getMean(x);
		this.variance = stat.getVariance(x);
		this.weightedCount = stat.getWeightedCount(x);
		this.weightedMean = stat.getWeightedMean(x);
		this.weightedVariance = stat.getWeightedVariance(x);

		computeStdDev();
	}

	@Override
	public double getNF() {
		// NF is the unweighted case count. ChaidTree uses it as this leaf's weight when it
		// averages risk over the tree.
		return this.count;
	}

	@Override
	public boolean canGrowFurther(final long minParentCaseRequirement) {
		boolean ret = true;

		// Growth stops on too few unweighted cases, or when variance is exactly zero, since every
		// target value in the node is then equal.
		if (this.count < minParentCaseRequirement || this.variance == 0.0) {
			ret = false;
		}

		return ret;
	}

	/**
	 * Get mean
	 * @return mean
	 */
	public double getMean() {
		return this.mean;
	}

	/**
	 * Get variance
	 * @return variance
	 */
	public double getVariance() {
		return this.variance;
	}

	/**
	 * Get standard deviation
	 * @return standard deviation
	 */
	public double getStdDev() {
		return this.stdDev;
	}

	@Override
	public double getAssignment() {
		// The prediction is the weighted mean, not the unweighted one.
		return this.weightedMean;
	}

	@Override
	public void computeRiskEstimation() {
		final double t = this.mean - this.weightedMean;
		// Risk is the unweighted variance plus the squared gap between the two means. For example,
		// mean 5, weighted mean 4 and variance 2 give risk 3. When the means agree, risk equals
		// the variance.
		this.riskEstimation = this.variance + t * t;
	}

	/**
	 * Compute unbiased sample standard deviation.
	 */
	private void computeStdDev() {
		// The factor count/(count-1) scales the stored variance to the unbiased form. For example,
		// count 4 and variance 2 give sqrt(8/3), about 1.633.
		this.stdDev = Math.sqrt(this.count / (this.count - 1.0) * this.variance);
	}

	@Override
	public String toString() {
		return "NodeStatisticsContTarget [assignment=" + this.weightedMean + ", risk=" +
						this.riskEstimation + ", count=" + this.count + ", mean=" + this.mean +
						", variance=" + this.variance + ", weightedCount=" + this.weightedCount +
						", weightedMean=" + this.weightedMean + ", weightedVariance=" +
						this.weightedVariance + ", stdDev=" + this.stdDev + "]";
	}
}
