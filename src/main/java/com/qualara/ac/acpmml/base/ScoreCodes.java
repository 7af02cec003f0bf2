/*
 * Holds integer codes for score output labels, each the base value plus a fixed offset, so the
 * codes run 1 through 8.
 */
package com.qualara.ac.acpmml.base;

public interface ScoreCodes {

	/**
	 * Base value of the translation label codes.
	 */
	public static final int SCORE_LABEL_MIN_VALUE = 0000;

	/** score */
	public static final int LABEL_UNDEFINED_LABEL = SCORE_LABEL_MIN_VALUE + 1;
	/**
	 * The base literal 0000 is octal zero, so LABEL_PREDICTED_VALUE is 2 and LABEL_SURVIVAL is 8.
	 */
	public static final int LABEL_PREDICTED_VALUE = SCORE_LABEL_MIN_VALUE + 2;
	public static final int LABEL_PROBABILITY = SCORE_LABEL_MIN_VALUE + 3;
	public static final int LABEL_CONFIDENCE_PP = SCORE_LABEL_MIN_VALUE + 4;
	public static final int LABEL_CONFIDENCE_PI = SCORE_LABEL_MIN_VALUE + 5;
	public static final int LABEL_PREDICTOR_CONTRIBUTION = SCORE_LABEL_MIN_VALUE + 6;
	public static final int LABEL_PREDICTOR_CONTRIBUTION_VALUE = SCORE_LABEL_MIN_VALUE + 7;
	public static final int LABEL_SURVIVAL = SCORE_LABEL_MIN_VALUE + 8;
}
