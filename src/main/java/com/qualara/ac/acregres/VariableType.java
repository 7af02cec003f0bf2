/*
 * Enumerates variable kinds; fromString returns the constant whose name equals the argument
 * exactly, case included, or null when nothing matches, a null argument included.
 */
package com.qualara.ac.acregres;

public enum VariableType {

	UNSPECIFIED_FIELD_TYPE,
    
    FREQ_WEIGHT_TYPE,

    REG_WEIGHT_TYPE,

    FACTOR_TYPE,

    COVARIATE_TYPE,

    DEPENDENT_TYPE,

    OFFSET_TYPE,

    TRIALS_TYPE,	

    SUBJECT_TYPE;


    public static VariableType fromString(final String value)
    {
        for (VariableType varType: values())
        {
            if (varType.name().equals(value))
            {
                return varType;
            }
        }

        return null;
    }
}
