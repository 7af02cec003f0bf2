/*
 * Wraps an int that is zero or more; only parse sets the value, and an instance made directly
 * reads 0.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class NonNegativeInteger {
    private int value;

    public static NonNegativeInteger parse(int value) {
        // For example, -1 throws IllegalArgumentException, while 0 passes.
        if (value < 0)
            throw new IllegalArgumentException("not a non-negative integer: " + value);
        NonNegativeInteger result = new NonNegativeInteger();
        result.value = value;
        return result;
    }

    public int getValue() {
        return value;
    }
}
