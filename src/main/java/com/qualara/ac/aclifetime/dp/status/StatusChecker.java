/*
 * Classifies a begin/end time pair into a status type, or checks that a given status type agrees
 * with the pair, and writes the outcome into a caller-supplied CorrectedStatus. A value counts as
 * missing when MissingValue reports it as missing or it is NaN, and a value is valid when it is
 * neither missing nor below zero. deriveStatus infers the type from the times alone; conformStatus
 * starts from a type and only records flags and a boolean verdict.
 */
package com.qualara.ac.aclifetime.dp.status;

import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.math.MissingValue;

public class StatusChecker {
    private static double  zero_double = 0d;

    private boolean isMissingValue(double value) {
        if (MissingValue.isMissing(value)) {
            return true;
        }
        if(Double.isNaN(value)) {
            return true;
        }
        return false;
    }


    /**
     * Returns true when a type could be derived. Negatives are rejected first, before the missing
     * checks. Comparisons with NaN are false, so NaN values get past this test and are then
     * treated as missing. Only the type and some flags are written; the other flags in
     * resultStatus keep their previous values.
     */
    public boolean deriveStatus (double begin, double end, CorrectedStatus resultStatus) {

        if (begin < zero_double || end < zero_double) {
            resultStatus.setType(StatusType.None);

            resultStatus.setIsValidTimePoint(false);
            resultStatus.setIsNonPositiveTimePoint(true);
            return false;
        }

        if (isMissingValue(begin)) {
            if(isMissingValue(end)) {
                resultStatus.setType(StatusType.None);

                resultStatus.setIsValidTimePoint(false);
                resultStatus.setIsMissingTimePoint(true);
                return false;
            } else {
                resultStatus.setType(StatusType.LeftCensored);
            }
        } else if (isMissingValue(end)) {
            resultStatus.setType(StatusType.RightCensored);
        } else if (begin < end) {
            resultStatus.setType(StatusType.IntervalCensored);
        } else if (begin == end) {
            if (begin == 0) {
                resultStatus.setType(StatusType.None);
            } else {
                resultStatus.setType(StatusType.Failure);
            }
        } else {
            resultStatus.setType(StatusType.None);
            return false;
        }
        return true;
    }

    /// This function is used to check if the input time and status
    /// conform to each other with respect to their value.
    public boolean conformStatus(double begin, double end, StatusType statusType, CorrectedStatus resultStatus) {

        boolean isValidTimePoint = true;
        boolean isNonPositiveTimePoint = false;
        boolean isMissingTimePoint = false;
        boolean isUnMappedTimePoint = false;
        boolean isConformanced = false;

        // With a null type only the valid flag is written, and the other three flags are left as
        // they were.
        if(statusType == null) {
            isValidTimePoint = false;
            isConformanced = false;
            resultStatus.setIsValidTimePoint(isValidTimePoint);
            return isConformanced;
        }

        // There is no default branch, so a status type not listed here leaves the result not
        // conformed while the valid flag stays true.
        switch(statusType)
        {
            // Only the end time is validated here. A valid end that equals begin conforms, for
            // example (4, 4); the pair (3, 4) does not.
            case Failure:
                if (!isValidTimePoint(end)) {
                    isValidTimePoint = false;
                    isConformanced = false;

                    if (isNonPositiveTimePoint(end)) {
                        isNonPositiveTimePoint = true;
                    }
                    if (isMissingTimePoint(end)) {
                        isMissingTimePoint = true;
                    }
                } else if (begin == end) {
                    isConformanced = true;
                } else {
                    isConformanced = false;
                }
                break;
            // Conforms when begin is valid and end is not valid (missing or negative), for example
            // (3, missing). Two valid times are rejected.
            case RightCensored:
                if (!isValidTimePoint(begin)) {
                    isValidTimePoint = false;
                    isConformanced = false;

                    if (isNonPositiveTimePoint(begin)) {
                        isNonPositiveTimePoint = true;
                    }
                    if (isMissingTimePoint(begin)) {
                        isMissingTimePoint = true;
                    }
                } else if (!isValidTimePoint(end)) {
                    isConformanced = true;
                } else {
                    isConformanced = false;
                }
                break;
            // The mirror of RightCensored: end must be valid and begin must be missing or
            // negative.
            case LeftCensored:
                if (!isValidTimePoint(end)) {
                    isValidTimePoint = false;
                    isConformanced = false;

                    if (isNonPositiveTimePoint(end)) {
                        isNonPositiveTimePoint = true;
                    }
                    if (isMissingTimePoint(end)) {
                        isMissingTimePoint = true;
                    }
                } else if (!isValidTimePoint(begin)) {
                    isConformanced = true;
                } else {
                    isConformanced = false;
                }
                break;
            // Both points must be valid and strictly increasing. The pair (2, 2) reaches the last
            // branch, which also marks the point invalid.
            case IntervalCensored:
                if (!isValidTimePoint(begin) || !isValidTimePoint(end)) {
                    isValidTimePoint = false;
                    isConformanced = false;
                    if (isNonPositiveTimePoint(begin) || isNonPositiveTimePoint(end)) {
                        isNonPositiveTimePoint = true;
                    }
                    if(isMissingTimePoint(begin) || isMissingTimePoint(end)) {
                        isMissingTimePoint = true;
                    }
                } else if(begin < end) {
                    isConformanced = true;
                } else {
                    isValidTimePoint = false;
                    isConformanced = false;
                }
                break;
            case None:
                isValidTimePoint = false;
                isConformanced = false;
                isUnMappedTimePoint = true;
                break;
        }

        resultStatus.setIsValidTimePoint(isValidTimePoint);
        resultStatus.setIsNonPositiveTimePoint(isNonPositiveTimePoint);
        resultStatus.setIsMissingTimePoint(isMissingTimePoint);
        resultStatus.setIsUnMappedTimePoint(isUnMappedTimePoint);

        return isConformanced;
    }

    /**
     * Zero is valid. Only missing values and values below zero are rejected.
     */
    public boolean isValidTimePoint(double timePointVal){
        if(isMissingValue(timePointVal) || timePointVal < zero_double) {
            return false;
        }
        return true;
    }

    /**
     * Zero counts here, so 0 is both valid and non-positive. NaN compares false and is not
     * reported as non-positive.
     */
    public boolean isNonPositiveTimePoint(double timePointVal) {
        if(timePointVal <= zero_double) {
            return true;
        }
        return false;
    }

    public boolean isMissingTimePoint(double timePointVal) {
        if(isMissingValue(timePointVal)) {
            return true;
        }
        return false;
    }

}
