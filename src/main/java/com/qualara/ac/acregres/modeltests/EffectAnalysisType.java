package com.qualara.ac.acregres.modeltests;

/**
 * File contains different types of types analysis that are available for
 * general and multivariate linear models(Type I, Type III).
 */
public enum EffectAnalysisType {

TYPEI, // the effect uses type I sums of squares
TYPEIII, // the effect uses type III sum of squares
BOTH, // the effect uses type I and type III sums of squares
NONE; // no sums of squares are used

	/**
	 * The match is exact and case-sensitive. An unknown or null name returns null instead of
	 * throwing.
	 */
	public static EffectAnalysisType fromString(String name) {
		for (EffectAnalysisType p : values()) {
			if (p.name().equals(name)) {
				return p;
			}
		}
		return null;
	}
}
