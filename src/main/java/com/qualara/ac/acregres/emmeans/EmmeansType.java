/*
 * Defines two scale kinds, with an exact-name lookup that returns null when nothing matches, and
 * allStringValues, which lists the constant names in declaration order.
 */
package com.qualara.ac.acregres.emmeans;

public enum EmmeansType {
	LINEAR_PREDICTOR,
	RESPONSE;

    public static EmmeansType fromString(final String value)
    {
        for (EmmeansType type: values())
        {
            if (type.name().equals(value))
            {
                return type;
            }
        }

        return null;
    }

    public static String[] allStringValues()
    {
        EmmeansType[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
        {
            // An enum's toString gives its name unless overridden, so each string matches what
            // fromString accepts.
            result[i] = values[i].toString();
        }
        return result;
    }
}
