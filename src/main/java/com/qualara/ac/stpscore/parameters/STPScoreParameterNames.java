/*
 * Holds the names under which the STP scoring options are looked up, shared by the
 * supported-parameter definitions and by STPScoreSettings.
 */
package com.qualara.ac.stpscore.parameters;

public class STPScoreParameterNames {
	public String copyright() {
		return "Copyright IBM Corp. 2011"; //$NON-NLS-1$
	}

	public static final String FIRST_SORTING_TIMEINDEX = "firstSortingTimeIndex"; //$NON-NLS-1$
	public static final String FUTURE_TIMESTEPS = "futureTimeSteps"; //$NON-NLS-1$
	public static final String CONFIDENCE_LEVEL = "confidenceLevel"; //$NON-NLS-1$
	public static final String DUMP_SPLIT_DATA = "dumpSplitData"; //$NON-NLS-1$
}
