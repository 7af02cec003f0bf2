package com.qualara.ac.sdp.settings;

/**
 * The map-reduce jobs of the SDP engine. The directors write the job's name into the "mrJobType"
 * parameter, from which the map and reduce components pick their mapper and reducer. UNKNOWN is
 * the parameter's default before a director has chosen a job.
 */
public enum SDPJobType {
    UNKNOWN,
    DATA_DESCRIPTIVE,
    MULTIKEY_DATA_DESCRIPTIVE,
    BIVARIATE_COMPUTATION,
    MULTIKEY_BIVARIATE_COMPUTATION,
    EXTRACT_FIELDS;

    /**
     * The names of all job types, in declaration order (the allowed values of "mrJobType").
     */
    public static String[] allStringValues() {
        SDPJobType[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i].toString();
        return result;
    }
}
