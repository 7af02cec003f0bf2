/*
 * Lists the dependent types. fromString returns the constant whose name matches exactly, case
 * included, or null for null or unknown input.
 */
package com.qualara.ac.acregres;

public enum DependentType {
    SINGLE,
    EVENTS_TRIALS,
    EVENTS_CONSTANT;
    
    public static DependentType fromString(String val) {
        if(val == null) {
            return null;
        }
        DependentType obj = null;
        for(DependentType m : DependentType.values()) {
            if(m.name().equals(val)) {
                obj = m;
                break;
            }
        }
        return obj;
    }
}
