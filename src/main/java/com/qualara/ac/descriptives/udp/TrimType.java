package com.qualara.ac.descriptives.udp;

/**
 * Which blanks the trim-blanks handling removes from string values: none, leading, trailing or
 * both. The parameter "trimBlanks" takes the constant names.
 */
public enum TrimType {
    NONE, TRIM_LEAD, TRIM_END, TRIM_BOTH;

    /**
     * The names of all constants, the values the "trimBlanks" parameter accepts.
     */
    public static String[] allStringValues() {
        TrimType[] values = values();
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++)
            result[i] = values[i].toString();
        return result;
    }
}
