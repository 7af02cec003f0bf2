/*
 * Holds six lists of field names, one for each data quality finding. Each list has a getter and a
 * setter, and toString prints all of them together.
 */
package com.qualara.ac.actimeseries.datetime.detect;

import java.util.ArrayList;
import java.util.List;

/**
 * Data quality findings of the time interval detection, as field name lists: time fields not
 * used as time, string fields not used, record ID fields, fields with too few different values,
 * fields with too many missing values and excluded fields. Unset lists are empty.
 */
public class TIDDataQualityInfo {

    /**
     * Each list starts empty, so its getter returns an empty list rather than null until a setter
     * stores something else.
     */
    private List<String> unusedTimeVariables = new ArrayList<String>();
    private List<String> unusedStringFields = new ArrayList<String>();
    private List<String> recordIDFields = new ArrayList<String>();
    private List<String> fieldsWithTooFewDiffValues = new ArrayList<String>();
    private List<String> fieldsWithTooManyMissValues = new ArrayList<String>();
    private List<String> excludedFields = new ArrayList<String>();

    /**
     * The list itself is returned, so a caller can add names to it directly and the change shows
     * here.
     */
    public List<String> getUnusedTimeVariables() {
        return unusedTimeVariables;
    }

    /**
     * The given list is stored as is, not copied, so later changes made by the caller show here;
     * passing null makes the getter return null.
     */
    public void setUnusedTimeVariables(List<String> unusedTimeVariables) {
        this.unusedTimeVariables = unusedTimeVariables;
    }

    public List<String> getUnusedStringFields() {
        return unusedStringFields;
    }

    public void setUnusedStringFields(List<String> unusedStringFields) {
        this.unusedStringFields = unusedStringFields;
    }

    public List<String> getRecordIDFields() {
        return recordIDFields;
    }

    public void setRecordIDFields(List<String> recordIDFields) {
        this.recordIDFields = recordIDFields;
    }

    public List<String> getFieldsWithTooFewDiffValues() {
        return fieldsWithTooFewDiffValues;
    }

    public void setFieldsWithTooFewDiffValues(List<String> fieldsWithTooFewDiffValues) {
        this.fieldsWithTooFewDiffValues = fieldsWithTooFewDiffValues;
    }

    public List<String> getFieldsWithTooManyMissValues() {
        return fieldsWithTooManyMissValues;
    }

    public void setFieldsWithTooManyMissValues(List<String> fieldsWithTooManyMissValues) {
        this.fieldsWithTooManyMissValues = fieldsWithTooManyMissValues;
    }

    public List<String> getExcludedFields() {
        return excludedFields;
    }

    public void setExcludedFields(List<String> excludedFields) {
        this.excludedFields = excludedFields;
    }

    @Override
    public String toString() {
        // Each list is printed through its own toString, in field order; a list set to null prints
        // as null.
        return "TIDDataQualityInfo [unusedTimeVariables=" + unusedTimeVariables + ", unusedStringFields="
                + unusedStringFields + ", recordIDFields=" + recordIDFields + ", fieldsWithTooFewDiffValues="
                + fieldsWithTooFewDiffValues + ", fieldsWithTooManyMissValues=" + fieldsWithTooManyMissValues
                + ", excludedFields=" + excludedFields + "]";
    }
}
