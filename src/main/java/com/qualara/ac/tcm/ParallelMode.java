package com.qualara.ac.tcm;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * This enum is used to keep the parallel type.
 */

public enum ParallelMode {

    AUTO_SELECT,
    DATA_PARALLEL,
    TASK_PARALLEL;

    /**
     * Returns all of the string values in this enum.
     *
     * @return values.
     */
    public static String[] allStringValues() {
        // The result follows declaration order: AUTO_SELECT, DATA_PARALLEL, TASK_PARALLEL.
        ParallelMode[] enums = values();
        String[] modeStr = new String[enums.length];
        int i = 0;
        for (ParallelMode mode : enums) {
            modeStr[i] = mode.toString();
            ++i;
        }
        return modeStr;
    }

    /**
     * Returns the parallelMode from a given string
     *
     * @param value A string value
     * @return value
     */
    public static ParallelMode fromString(String value) {
        // The match is exact and case-sensitive. A null value throws NullPointerException, and any
        // other text throws SETTINGS_ERROR.
        if (value.equals(AUTO_SELECT.toString())) {
            return AUTO_SELECT;
        }
        if (value.equals(DATA_PARALLEL.toString())) {
            return DATA_PARALLEL;
        }
        if (value.equals(TASK_PARALLEL.toString())) {
            return TASK_PARALLEL;
        }
        throw new ACException(ACMessages.SETTINGS_ERROR);
    }
}
