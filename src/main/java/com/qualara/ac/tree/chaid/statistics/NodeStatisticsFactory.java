package com.qualara.ac.tree.chaid.statistics;

import com.qualara.ac.tree.chaid.parameter.Settings;

/**
 * Factory class to create proper {@link NodeStatistics} sub-class. Create corresponding
 * node summary statistics according to target type.
 */
public class NodeStatisticsFactory {
	/**
	 * @return Copyright info.
	 */
	public String copyright() {
		return "Copyright Sample Analytics Ltd. 2011";
	}

	/**
	 * Get node summary.
	 * @param summaryStatistics summary statistics
	 * @param settings settings
	 * @return node summary
	 */
	public static NodeStatistics create(final SummaryStatistics summaryStatistics,
					final Settings settings) {
		NodeStatistics nodeStatistics = null;

		// The continuous constructor casts to ContTargetSummaryStatistics, so isCategoricalTarget
		// must agree with the concrete statistics class.
		if (summaryStatistics.isCategoricalTarget()) {
			nodeStatistics = new NodeStatisticsCatTarget(summaryStatistics, settings);
		} else {
			nodeStatistics = new NodeStatisticsContTarget(summaryStatistics);
		}

		return nodeStatistics;
	}

	/**
	 * Get node summary with one category.
	 * @param summaryStatistics summary statistics
	 * @param x category index
	 * @param settings settings
	 * @return node summary
	 */
	public static NodeStatistics create(final SummaryStatistics summaryStatistics, final int x,
					final Settings settings) {
		NodeStatistics nodeStatistics = null;

		// This uses the same dispatch, restricted to one category; x indexes the current, possibly
		// merged, categories.
		if (summaryStatistics.isCategoricalTarget()) {
			nodeStatistics = new NodeStatisticsCatTarget(summaryStatistics, x, settings);
		} else {
			nodeStatistics = new NodeStatisticsContTarget(summaryStatistics, x);
		}

		return nodeStatistics;
	}
}
