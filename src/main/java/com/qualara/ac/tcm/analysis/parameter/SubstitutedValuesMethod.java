package com.qualara.ac.tcm.analysis.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * How the values of a series are substituted in a root cause or scenario analysis: by the value
 * its model predicts for the first time point, repeated, or by the predicted value of every time
 * point.
 */
public enum SubstitutedValuesMethod {

    FIRST_PREDICTED,
    ALL_PREDICTED;

    /**
     * The method of a parameter value; any other value is a settings error.
     */
    public static SubstitutedValuesMethod fromString(String value) {
        for (SubstitutedValuesMethod method : values()) {
            if (method.toString().equals(value)) {
                return method;
            }
        }
        throw new ACException(ACMessages.SETTINGS_ERROR);
    }
}
