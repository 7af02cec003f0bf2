package com.qualara.ac.acmetadata.encoder;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.ac.acmetadata.score.InvalidValueTreatmentMethod;
import com.qualara.datarecord.DataVal;

import java.io.Serializable;
import java.util.List;

/**
 * Turns the values of one variable into doubles for the algorithms and back. A categorical encoder
 * maps each category to its index 0..n-1, a continuous one passes the number through, a binning
 * one maps to the bin index, a list encoder encodes each element with a sub-encoder. Missing and
 * invalid values encode to the system-missing value. Besides the mapping an encoder holds the
 * variable's user-missing values and intervals, its valid interval, value labels, missing value
 * replacement and (for flags) the true value.
 * <p>
 * Encoders travel between map and reduce tasks through {@link ACSerializable}; Variable writes the
 * encoder type before the encoder so the reader can create the right class.
 */
public interface Encoder extends ACSerializable, Serializable {

    /**
     * @return the kind of encoder, used when serializing and to tell list variables apart
     */
    EncoderType getEncoderType();

    /**
     * @return the number of categories (or bins) the encoder knows
     */
    int getNumOfCategories();

    /**
     * Caps the number of categories a categorical encoder learns from the data.
     */
    void setMaxNumOfCategories(int nMax);

    /**
     * Encodes a data value, learning new categories where the encoder does that.
     * 
     * @return the code, or the system-missing value for missing and invalid values
     */
    double encode(DataVal val);

    /**
     * Encodes every element of a list value.
     */
    double[] encodeList(DataVal val);

    /**
     * Encodes a value without learning: a category not known yet gives the system-missing value.
     */
    double encodeConst(DataVal val);

    /**
     * Encodes every element of a list value without learning.
     */
    double[] encodeConstList(DataVal val);

    /**
     * @return true for null and system-missing values and, unless user-missing values are
     *         included, for the listed missing values and values in the missing intervals
     */
    boolean isMissingValue(DataVal val);

    /**
     * @return true for a value that is neither missing nor outside the valid range
     */
    boolean isValidValue(DataVal val);

    /**
     * @return true for a value that is not missing but outside the valid range
     */
    boolean isInvalidValue(DataVal val);

    /**
     * @return the data value of a code
     */
    DataVal decode(int code);

    /**
     * @return the list value of a list of codes
     */
    DataVal decodeList(int[] codes);

    List<String> getValueLabels();

    void setValueLabels(List<String> labels);

    /**
     * @return the label of the value with this code, or null
     */
    String getLabelOfValue(int code);

    void setLabelOfValue(int code, String label);

    /**
     * Adds a user-missing value with its label (which may be null).
     */
    void addMissingValue(DataVal value, String label);

    /**
     * @return the user-missing values, or null when there are none
     */
    List<DataVal> getMissingValues();

    /**
     * @return the labels of the user-missing values, parallel to {@link #getMissingValues()}
     */
    List<String> getMissingValueLabels();

    void addMissingInterval(Interval interval);

    /**
     * @return the user-missing intervals, or null when there are none
     */
    List<Interval> getMissingIntervals();

    /**
     * @return the value that replaces missing values, or null
     */
    DataVal getMissingValueReplacement();

    void setMissingValueReplacement(DataVal mvr);

    /**
     * Sets the value that stands for "true" of a flag variable.
     * 
     * @return true when the encoder accepted the value
     */
    boolean setTrueValue(DataVal value);

    /**
     * @return the "true" value of a flag variable, or null
     */
    DataVal getTrueValue();

    /**
     * @return whether user-missing values are treated as valid values
     */
    boolean isIncludeUMissing();

    void setIncludeUMissing(boolean includeUMissing);

    /**
     * @return whether values outside the valid interval are treated as valid
     */
    boolean isIncludeNotValid();

    void setIncludeNotValid(boolean includeNotValid);

    /**
     * @return the range of valid values, or null for no limit
     */
    Interval getValidInterval();

    void setValidInterval(Interval validInterval);

    /**
     * Records whether the variable came with an explicit list of values.
     */
    void setHasValueListTag(boolean tag);

    boolean hasValueList();

    /**
     * How the encoder treats values outside the valid values: when values that are not valid are
     * included they are encoded as they are, otherwise they encode to the system-missing value.
     */
    default InvalidValueTreatmentMethod getInvalidValueTreatment() {
        return isIncludeNotValid() ? InvalidValueTreatmentMethod.asIs : InvalidValueTreatmentMethod.asMissing;
    }

    /**
     * Puts the categories into their natural order, renumbering the codes.
     */
    void sort();

    /**
     * @return a deep copy of the encoder
     */
    Object clone() throws CloneNotSupportedException;
}
