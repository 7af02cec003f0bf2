package com.qualara.ac.aclifetime.dp.enums;

/**
 * The finding of the check of one subject's recurrent-event records.
 */
public enum RecurrentDataStatus {
    VALID,
    INVALID,
    INVALIDSTATUS,
    DUPLICATE,
    OVERLAP,
    NONCONSECUTIVE,
    NONCONFORMANCE,
    OVERlIMITATION;

    /**
     * The status at a position of the declaration, as written by ordinal().
     */
    public static RecurrentDataStatus valueOf(int ordinal) {
        return values()[ordinal];
    }
}
