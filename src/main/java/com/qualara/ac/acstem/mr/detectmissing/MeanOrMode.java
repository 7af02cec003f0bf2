package com.qualara.ac.acstem.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;

/**
 * The value that replaces a missing value of a field at one location: the mean of a continuous
 * field, the mode of a categorical one.
 */
public interface MeanOrMode {

    /**
     * @param value the next value of the field; a missing value is left out
     */
    void updateValue(double value);

    /**
     * @param other a partial result of the same kind, from other records
     */
    void merge(ACSerializable other);

    /**
     * @return the mean or the mode, or the missing value when no value was seen
     */
    double getValue();
}
