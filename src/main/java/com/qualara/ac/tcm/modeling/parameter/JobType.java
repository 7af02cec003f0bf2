/*
 * Names the three kinds of job a run can be, and maps a job name back to its constant by exact
 * match on the constant's string form.
 */
package com.qualara.ac.tcm.modeling.parameter;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

/**
 * Represents a few job types
 */
public enum JobType {
    DataPreparationMR,
    GOMPMR,
    PostModelBuilding;

    /**
     * Matching is case-sensitive; any unmatched string throws ACException with the settings error
     * message.
     */
    public static JobType fromString(String s) {
        if(s.equals(DataPreparationMR.toString())) {
            return DataPreparationMR;
        } else if(s.equals(GOMPMR.toString())) {
            return GOMPMR;
        } else if(s.equals(PostModelBuilding.toString())) {
            return PostModelBuilding;
        } else {
            throw new ACException(ACMessages.SETTINGS_ERROR);
        }
    }
}
