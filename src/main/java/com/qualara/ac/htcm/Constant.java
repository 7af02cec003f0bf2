package com.qualara.ac.htcm;

/**
 * <br>
 * HTCM engine related constants.
 *
 */
public interface Constant {
	
	/**
	 * MODULE_ID and DIRECTOR_COMPONENT_ID hold the same string "htcm". Each single component id is
	 * its director id plus a trailing underscore, so changing one of these values breaks that
	 * pattern.
	 */
	public static final String MODULE_ID = "htcm";
	
	/**
	 * single component id .
	 */
	public static final String SINGLE_COMPONENT_ID = "htcm_";
	
	/**
	 * single component description.
	 */
	public static final String SINGLE_COMPONENT_DESCRIPTION = "HTCM engine";
	
	/**
	 * director component id.
	 */
	public static final String DIRECTOR_COMPONENT_ID = "htcm";
	
	/**
	 * director component description.
	 */
	public static final String DIRECTOR_COMPONENT_DESCRIPTION = "director component of HTCM engine";

    /**
     * single score component id .
     */
    public static final String SCORE_SINGLE_COMPONENT_ID = "score_";

    /**
     * single score component description.
     */
    public static final String SCORE_SINGLE_COMPONENT_DESCRIPTION = "HTCM Score engine";

    /**
     * director component id of Score
     */
    public static final String SCORE_DIRECTOR_COMPONENT_ID = "score";

    /**
     * director component description of score.
     */
    public static final String SCORE_DIRECTOR_COMPONENT_DESCRIPTION = "director component of HTCM Score engine";
}
