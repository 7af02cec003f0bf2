package com.qualara.ac.aclifetime.dp.enums;

/**
 * Whether the records within one recurrent subject are kept as separate records.
 */
public enum RecurrentSepCases {
    FALSE
}
