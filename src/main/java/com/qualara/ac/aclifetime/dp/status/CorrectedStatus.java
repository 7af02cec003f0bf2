/*
 * Holds the result of a time-point status check: the status type picked for a pair of times, plus
 * flags saying whether the points are valid, non-positive, missing or unmapped. StatusChecker
 * fills it, and each check sets only some of the flags, so a reused instance keeps any flag a
 * later check does not touch.
 */
package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.aclifetime.dp.enums.StatusType;

public class CorrectedStatus {

    private StatusType type;
    private boolean isValideTimePoint;
    private boolean isNonPositiveTimePoint;
    private boolean isMissingTimePoint;
    private boolean isUnMappedTimePoint;

    public StatusType getType() {
        return this.type;
    }

    public void setType(StatusType type) {
        this.type = type;
    }

    public boolean isValideTimePoint() {
        return isValideTimePoint;
    }

    public boolean isNonPositiveTimePoint() {
        return isNonPositiveTimePoint;
    }

    public boolean isMissingTimePoint() {
        return isMissingTimePoint;
    }

    public boolean isUnMappedTimePoint() {
        return isUnMappedTimePoint;
    }

    /**
     * The setter is named with "Valid", while the field and getter use "Valide"; both refer to the
     * same flag.
     */
    public void setIsValidTimePoint(boolean isValideTimePoint) {
        this.isValideTimePoint = isValideTimePoint;
    }

    public void setIsNonPositiveTimePoint(boolean isNonPositiveTimePoint){
	    this.isNonPositiveTimePoint = isNonPositiveTimePoint;
    }

    public void setIsMissingTimePoint(boolean isMissingTimePoint){
        this.isMissingTimePoint = isMissingTimePoint;
    }

    public void setIsUnMappedTimePoint(boolean isUnMappedTimePoint){
        this.isUnMappedTimePoint = isUnMappedTimePoint;
    }
}
