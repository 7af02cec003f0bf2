/*
 * Lists the places a maximum lag value can come from, and converts between these constants and
 * their names.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * Possible lag value source.
 */
public enum LagValueSource {
    USE_DEFAULT, INPUT_CONTAINER, SETTING;

    /**
     * @return all the string value
     */
    public static String[] allStringValues() {
        // The array follows declaration order, so the result is USE_DEFAULT, INPUT_CONTAINER,
        // SETTING.
        LagValueSource[] values = LagValueSource.values();
        String[] strs = new String[values.length];
        int i = 0;
        for(LagValueSource lvs : values) {
            strs[i] = lvs.toString();
            i++;
        }
        return strs;
    }

    /**
     * Matching is exact and case-sensitive, so "setting" throws ACException with the settings
     * error message.
     */
    public static LagValueSource fromString(String s) {
        if(s.equals(USE_DEFAULT.toString())) {
            return USE_DEFAULT;
        } else if(s.equals(INPUT_CONTAINER.toString())) {
            return INPUT_CONTAINER;
        } else if(s.equals(SETTING.toString())) {
            return SETTING;
        } else {
            throw new ACException(ACMessages.SETTINGS_ERROR);
        }
    }
}
