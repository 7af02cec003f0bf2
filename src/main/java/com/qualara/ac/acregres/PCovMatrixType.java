/*
 * Lists MODEL and ROBUST. fromString returns the exactly named constant, or null otherwise, null
 * input included.
 */
package com.qualara.ac.acregres;

public enum PCovMatrixType {
    MODEL,
    ROBUST;

    public static PCovMatrixType fromString(String value) {
        for (PCovMatrixType type : PCovMatrixType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }
}
