package com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect;

/**
 * A distribution and link function combination that was fitted, with the average squared error
 * of its predictions.
 */
public interface DistLinkHistoryInf {

	DistLinkFuncComb getDistLinkFuncComb();

	double getASE();
}
