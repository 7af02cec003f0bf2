package com.qualara.ac.acxml.variatedata;

import java.util.ArrayList;

/**
 * One axis of the data behind a chart in a StatXML (a Coordinates element): what it shows
 * (feature, e.g. "observed" or "frequency"; the field; a statistic) and its values. The type says
 * which value list is used: {@link #TYPE_INTEGER} and {@link #TYPE_REAL} use the double values,
 * {@link #TYPE_STRING} the string values.
 */
public class XMLCoordinates {

    /** Integer values (held in the double list). */
    public static final int TYPE_INTEGER = 0;
    /** Real values. */
    public static final int TYPE_REAL = 1;
    /** String values. */
    public static final int TYPE_STRING = 2;

    private String feature;
    private String field;
    private String statistic;
    private int type = TYPE_REAL;
    private ArrayList<Double> doubleVals;
    private ArrayList<String> stringVals;

    public String getFeature() {
        return feature;
    }

    public void setFeature(String feature) {
        this.feature = feature;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getStatistic() {
        return statistic;
    }

    public void setStatistic(String statistic) {
        this.statistic = statistic;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * @return the list itself (callers add to it), or null when none was set
     */
    public ArrayList<Double> getDoubleVals() {
        return doubleVals;
    }

    public void setDoubleVals(ArrayList<Double> doubleVals) {
        this.doubleVals = doubleVals;
    }

    /**
     * @return the list itself (callers add to it), or null when none was set
     */
    public ArrayList<String> getStringVals() {
        return stringVals;
    }

    public void setStringVals(ArrayList<String> stringVals) {
        this.stringVals = stringVals;
    }

    @Override
    public String toString() {
        return "XMLCoordinates [feature=" + feature + ", field=" + field + ", statistic=" + statistic + ", type="
                + type + ", values=" + (type == TYPE_STRING ? stringVals : doubleVals) + "]";
    }
}
