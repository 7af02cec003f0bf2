/*
 * Marks the scale of emmeans tests; ORIGINAL selects the original-scale pairwise path.
 */
package com.qualara.ac.acregres.emmeans;

public enum ScaleType {
	ORIGINAL,
	TRANSFORMED ;

	public static ScaleType fromString(String value) {
		for (ScaleType p : values()) {
			if (p.name().equals(value)) {
				return p;
			}
		}
		// Unmatched or null input gives null, since name matching is exact and case-sensitive.
		return null;
	}
}
