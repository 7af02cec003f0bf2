package com.qualara.ac.cme.base;

/**
 * The map-reduce passes of the model evaluation: the internal evaluation and data summaries,
 * then the external evaluation with the bins of the first pass.
 */
public enum MapReduceJob {
	UNKNOWN,
	INTEREVALDSCOMPUTING,
	EXTEREVALDSIICOMPUTING;

	/**
	 * Exact, case-sensitive match on the constant name. Unknown or null input returns null.
	 */
	public static MapReduceJob fromString(String value) {
		for (MapReduceJob p : values()) {
			if (p.name().equals(value)) {
				return p;
			}
		}
		return null;
	}
}
