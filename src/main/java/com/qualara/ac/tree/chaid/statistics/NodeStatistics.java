package com.qualara.ac.tree.chaid.statistics;

/**
 * Summary of the target in one tree node: its size, its prediction (assignment) and the risk of
 * that prediction. Use {@link NodeStatisticsFactory} to get the instance for the target type.
 */
public abstract class NodeStatistics {
	public String copyright() { return "Copyright Sample Analytics Ltd. 2011"; }

	/** risk estimation of the node, set by {@link #computeRiskEstimation()} */
	protected double riskEstimation = 0.0;

	/**
	 * @return number of cases of the node
	 */
	public abstract double getNF();

	/**
	 * @return the prediction: the target category index, or the mean of a continuous target
	 */
	public abstract double getAssignment();

	/**
	 * Computes the risk of the assignment.
	 */
	public abstract void computeRiskEstimation();

	/**
	 * @param minParentCaseRequirement minimum number of cases of a node that may be split
	 * @return <code>true</code> if the node is big enough and not pure
	 */
	public abstract boolean canGrowFurther(final long minParentCaseRequirement);

	/**
	 * @return the risk computed by {@link #computeRiskEstimation()}
	 */
	public double getRiskEstimation() {
		return this.riskEstimation;
	}
}
