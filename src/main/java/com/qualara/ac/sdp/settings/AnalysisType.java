/*
 * Defines the two analysis kinds and returns their constant names as strings, in declaration
 * order.
 */
package com.qualara.ac.sdp.settings;

public enum AnalysisType 
{

	RA,
	RRA;
	public static String[] allStringValues()
	{
		AnalysisType[] values = values();
		String[] result = new String[values.length];
		int i = 0;
		for (AnalysisType v : values) {
			result[i] = v.toString();
			++i;
		}

		return result;
	}
	
	
}
