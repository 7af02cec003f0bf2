package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

/**
 * One combination of a step of distribution and link function selection, with its average
 * squared error.
 */
public class DistLinkSelHistoryItem implements DistLinkHistoryInf {

	private final DistLinkFuncComb distLinkFuncComb;
	private final double ase;

	public DistLinkSelHistoryItem(DistLinkFuncComb distLinkFuncComb, double ase) {
		this.distLinkFuncComb = distLinkFuncComb;
		this.ase = ase;
	}

	@Override
	public DistLinkFuncComb getDistLinkFuncComb() {
		return distLinkFuncComb;
	}

	@Override
	public double getASE() {
		return ase;
	}
}
