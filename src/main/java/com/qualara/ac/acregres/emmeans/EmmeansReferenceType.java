/*
 * Two reference kinds; fromString needs the exact, case-sensitive constant name and returns null
 * otherwise.
 */
package com.qualara.ac.acregres.emmeans;

public enum EmmeansReferenceType {
	LAST,
	VALUE;

    public static EmmeansReferenceType fromString(final String value)
    {
        for (EmmeansReferenceType type: values())
        {
            if (type.name().equals(value))
            {
                return type;
            }
        }

        return null;
    }
}
