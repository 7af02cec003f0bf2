/*
 * Names the ways a Hessian may be computed; fromString returns null unless a name matches exactly,
 * case included.
 */
package com.qualara.ac.acmath.optimizer.common;

public enum HessianCompMethod {

	FISHER_SCORING, NEWTON_RAPHSON, HYBRID;

	public static HessianCompMethod fromString(String msg) {
		HessianCompMethod tar = null;
		for (HessianCompMethod p : values()) {
			if (p.name().equals(msg)) {
				tar = p;
				break;
			}
		}
		return tar;
	}
}
