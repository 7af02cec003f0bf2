/*
 * Lists status codes an optimizer run can end with, plus lookup by name.
 */
package com.qualara.ac.acmath.optimizer.common;

/**
 * Convergence criteria summarized up
 */
public enum ConverCrit {

	NOT_ALL, ALL_CONVERGED, MAX_STEPHALVING, COMPLETE_SEPARATION,
	QUASI_SEPARATION, REDUNDANT_HESSIAN, MAX_ITERATIONS, NO_ITERATIONS,
	ALL_BUTHESSCONV, MAX_LINESEARCHITERS, INVALIDSTATS;

	/**
	 * Matches names exactly and case-sensitively; unknown text or null gives null.
	 */
	public static ConverCrit fromString(String msg) {
		ConverCrit tar = null;
		for (ConverCrit p : values()){
			if (p.name().equals(msg)){
				tar = p;
				break;
			}
		}
		return tar;
	}
}
