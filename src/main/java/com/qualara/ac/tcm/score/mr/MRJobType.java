package com.qualara.ac.tcm.score.mr;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * The map-reduce jobs of the TCM score. The director runs an optional RE_ESTIMATE job, then
 * FORECAST jobs (one per step, or one multi-step pass), then FIT or OUTPUT; UNKNOWN means that no
 * job is (left) to run. Each job travels to the map and reduce components as its string value in
 * the parameter "currentMapReduceJobType": toString gives that value ("forecast", "re-estimate",
 * "fit", "output", "unknown") and fromString turns it back into the job type.
 */
public enum MRJobType {
    FORECAST("forecast"),
    RE_ESTIMATE("re-estimate"),
    FIT("fit"),
    OUTPUT("output"),
    UNKNOWN("unknown");

    /** The string value of the job type, as it is passed in the parameters. */
    private final String value;

    private MRJobType(String value) {
        this.value = value;
    }

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * The string value of the job type, e.g. "re-estimate" for RE_ESTIMATE.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * The string values of all job types, in declaration order (the allowed values of the
     * parameter "currentMapReduceJobType").
     */
    public static String[] allStringValues() {
        MRJobType[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = values[i].toString();
        }
        return result;
    }

    /**
     * The job type of a string value. The match is exact and case-sensitive ("forecast" gives
     * FORECAST); null throws NullPointerException and any other string ACException
     * (SETTINGS_ERROR), as the other enums of the TCM settings do.
     */
    public static MRJobType fromString(String value) {
        for (MRJobType type : values()) {
            if (value.equals(type.toString())) {
                return type;
            }
        }
        throw new ACException(ACMessages.SETTINGS_ERROR);
    }
}
