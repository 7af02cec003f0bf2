/*
 * Holds the ids of the model input container and of the scoring output channel.
 */
package com.qualara.ac.legacy.scoring;

public interface ScoringConstants {
	String PMML_ID = "InputPMML"; //$NON-NLS-1$
	String OutputChannel_ID = "ScoringOutput"; //$NON-NLS-1$
}
