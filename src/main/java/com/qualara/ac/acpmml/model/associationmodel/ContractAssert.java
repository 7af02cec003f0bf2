package com.qualara.ac.acpmml.model.associationmodel;

/**
 * Design-by-contract checks of the association model classes.
 */
public final class ContractAssert {

    private ContractAssert() {
    }

    /**
     * Checks a precondition of a method.
     * 
     * @param condition the condition that must hold
     * @param description the condition as text, e.g. "length>=0"
     * @throws IllegalArgumentException when the condition does not hold
     */
    public static void PreCondition(boolean condition, String description) {
        if (!condition) {
            throw new IllegalArgumentException("Precondition failed: " + description);
        }
    }
}
