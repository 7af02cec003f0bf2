/*
 * Describes a sample that is either one double (STD) or an array of doubles (NON_STD), with
 * comparison, binary form and cloning.
 */
package com.qualara.ac.actimeseries.datetime.detect.samples;

import com.qualara.ac.acbase.serialization.ACSerializable;

public interface SampleValue extends Comparable<SampleValue>, ACSerializable, Cloneable {

    public ValueType getType();

    public double getStdValue();

    public void setStdValue(double value);

    public double[] getNonStdValue();

    public void setNonStdValue(double[] values);

    public Object clone();

    /**
     * The tags 0 and 1 are written to streams, so they must stay fixed.
     */
    public static enum ValueType {
        STD(0),
        NON_STD(1);

        private int val;

        ValueType(final int v) {
            this.val = v;
        }

        public static int toInt(final ValueType type) {
            return type.val;
        }

        /**
         * Maps a tag written by SampleValueUtil back to its type; an unknown tag gives null.
         */
        public static ValueType fromInt(final int val) {
            ValueType result = null;
            for (final ValueType type : ValueType.values()) {
                if (val == type.val) {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

}
