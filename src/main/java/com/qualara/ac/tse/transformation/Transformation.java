package com.qualara.ac.tse.transformation;

/**
 * One transformation of a row of series values.
 */
public interface Transformation {

    /**
     * The transformed values (a new array; the input is left as it is). Missing values are
     * MissingValue's system-missing value, in and out.
     */
    double[] apply(double[] values);
}
