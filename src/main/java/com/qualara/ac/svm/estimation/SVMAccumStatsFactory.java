package com.qualara.ac.svm.estimation;

import com.qualara.ac.svm.settings.SVMSettings;

/**
 * Creates the accumulated statistics of an SVM mapper for the parameters ADMM sends.
 */
public class SVMAccumStatsFactory {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	/**
	 * @param settings the settings, possibly not parsed yet when ADMM's channel comes first
	 */
	public static SVMAccumStats createAccumStats(double[] estParams, SVMSettings settings) {
		return new SVMAccumStats(estParams);
	}
}
