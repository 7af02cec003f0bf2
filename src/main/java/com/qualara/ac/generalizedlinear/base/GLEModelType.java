package com.qualara.ac.generalizedlinear.base;

/**
 * Defines computing model for generalized linear procedure.
 * 
 */
public enum GLEModelType {
	
	///Original model build of genlin without additional auto-selection
	MODEL_BUILD,
	//Model build procedure before automatic selection
	VARIABLE_SELECTION,
	//Select the best distribution and linkfunction in automatic genlin
	DISTLINKFUNC_SELECTION,
	//Model build procedure in automatic genlin
	AUTO_DISTLINKFUNC_SELECTION,
	;
	
	/** Gets an instance of {@code MapReduceJob} from a string
	 * @param str A string representation of the {@code MapReduceJob} instance
	 * @return The matching {@code MapReduceJob}, or null when there is none
	 */
	public static MapReduceJob fromString(String str) {
		// This searches MapReduceJob constants, not GLEModelType. Matching is exact and
		// case-sensitive, and null is returned when no name matches.
		for (MapReduceJob type : MapReduceJob.values()) {
			if (type.name().equals(str)) {
				return type;
			}
		}
		return null;
	}
	
}
