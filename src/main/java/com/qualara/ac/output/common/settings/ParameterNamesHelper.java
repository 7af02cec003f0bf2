package com.qualara.ac.output.common.settings;

public class ParameterNamesHelper {

	private ParameterNamesHelper() {
	}

	/**
	 * The class part of a requested output name: "PredictorImportance#2" (an output requested
	 * more than once) gives "PredictorImportance"; a plain name is returned as it is.
	 */
	public static String parserVizClass(String requested) {
		int hash = requested.indexOf('#');
		return hash < 0 ? requested : requested.substring(0, hash);
	}
}
