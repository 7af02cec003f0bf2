package com.qualara.ac.generalizedlinear.modelselection.interactiondetection.twowaytestpairsearchstrategy;

/**
 * A two-way interaction found: the indices (among the settings' effects) of the two main
 * effects it combines, and the significance of its score test.
 */
public class TwoWayEffect {

	private final int firstIndex;
	private final int secondIndex;
	private final double significance;

	public TwoWayEffect(int firstIndex, int secondIndex, double significance) {
		this.firstIndex = firstIndex;
		this.secondIndex = secondIndex;
		this.significance = significance;
	}

	public int getFristIndex() {
		return firstIndex;
	}

	public int getSecondIndex() {
		return secondIndex;
	}

	public double getSignificance() {
		return significance;
	}
}
