package com.qualara.ac.tree.chaid.statistics;

import com.qualara.ac.tree.chaid.parameter.Settings;

import java.util.Arrays;

/**
 * Summary statistics for a categorical target node: the weighted count of each target category.
 * The assignment is the category of least misclassification cost (with the default costs, the
 * most frequent one, the first on a tie).
 * <p>
 * This class should NOT be used directly. Use {@link NodeStatisticsFactory} to get
 * compatible instance.
 */
public class NodeStatisticsCatTarget extends NodeStatistics {
	public @Override String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** weighted count of each target category */
	private double[] cellFrequency = null;

	/** unweighted case count */
	private double count = 0.0;

	/** misclassification costs, costs[actual][predicted] */
	private double[][] costs = null;

	/** assigned target category */
	private int assignment = 0;

	/**
	 * Get node summary for a node with multiple categories.
	 * @param summaryStatistics summary statistics
	 * @param settings settings
	 */
	public NodeStatisticsCatTarget(final SummaryStatistics summaryStatistics,
					final Settings settings) {
		final CatTargetSummaryStatistics stats = (CatTargetSummaryStatistics) summaryStatistics;
		this.cellFrequency = new double[stats.getTargetNumberOfCategories()];
		for (int x = 0, n = stats.getPredictorNumberOfCategories(); x < n; x++) {
			this.add(stats, x);
		}
		this.assign(settings);
	}

	/**
	 * Get node summary for a node with one category.
	 * @param summaryStatistics summary statistics
	 * @param x category index
	 * @param settings settings
	 */
	public NodeStatisticsCatTarget(final SummaryStatistics summaryStatistics, final int x,
					final Settings settings) {
		final CatTargetSummaryStatistics stats = (CatTargetSummaryStatistics) summaryStatistics;
		this.cellFrequency = new double[stats.getTargetNumberOfCategories()];
		this.add(stats, x);
		this.assign(settings);
	}

	private void add(final CatTargetSummaryStatistics stats, final int x) {
		final double[] f = stats.getFrequency(x);
		for (int k = 0; k < f.length; k++) {
			this.cellFrequency[k] += f[k];
		}
		this.count += stats.getCaseCount(x);
	}

	/**
	 * Picks the category j of least expected cost sum_i f[i] * costs[i][j].
	 */
	private void assign(final Settings settings) {
		this.costs = settings.getCosts();
		double best = Double.MAX_VALUE;
		for (int j = 0; j < this.cellFrequency.length; j++) {
			final double c = this.expectedCost(j);
			if (c < best) {
				best = c;
				this.assignment = j;
			}
		}
	}

	private double expectedCost(final int j) {
		double c = 0.0;
		for (int i = 0; i < this.cellFrequency.length; i++) {
			c += this.cellFrequency[i] * (this.costs != null ? this.costs[i][j] : (i == j ? 0 : 1));
		}
		return c;
	}

	private double total() {
		double t = 0.0;
		for (final double f : this.cellFrequency) {
			t += f;
		}
		return t;
	}

	@Override
	public double getNF() {
		return this.count;
	}

	@Override
	public double getAssignment() {
		return this.assignment;
	}

	@Override
	public void computeRiskEstimation() {
		// Expected misclassification cost per case; with the default costs the share of cases
		// not in the assigned category.
		final double t = this.total();
		this.riskEstimation = t > 0 ? this.expectedCost(this.assignment) / t : 0.0;
	}

	@Override
	public boolean canGrowFurther(final long minParentCaseRequirement) {
		int nonEmpty = 0;
		for (final double f : this.cellFrequency) {
			if (f > 0) {
				nonEmpty++;
			}
		}
		return this.count >= minParentCaseRequirement && nonEmpty > 1;
	}

	/**
	 * @return weighted count of each target category
	 */
	public double[] getCellFrequency() {
		return this.cellFrequency;
	}

	/**
	 * @param i target category
	 * @return share of the node's weighted cases in category i
	 */
	public double getProbability(final int i) {
		final double t = this.total();
		return t > 0 ? this.cellFrequency[i] / t : 0.0;
	}

	/**
	 * @param i target category
	 * @return confidence of predicting category i: its share of the node
	 */
	public double getConfidence(final int i) {
		return this.getProbability(i);
	}

	@Override
	public String toString() {
		return "NodeStatisticsCatTarget [assignment=" + this.assignment + ", risk=" +
						this.riskEstimation + ", count=" + this.count + ", cellFrequency=" +
						Arrays.toString(this.cellFrequency) + "]";
	}
}
