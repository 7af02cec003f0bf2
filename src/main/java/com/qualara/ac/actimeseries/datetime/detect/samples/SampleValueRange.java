/*
 * Tracks the smallest and largest sample seen, position by position, for both single-double and
 * array samples. update and merge both feed the private update, which clones the first non-null
 * value into both bounds and then pushes each bound outward in place. merge folds in another range
 * by offering its max and then its min as samples. Serialization writes min and then max through
 * SampleValueUtil, each with a presence flag, so an empty range round-trips as two nulls.
 */
package com.qualara.ac.actimeseries.datetime.detect.samples;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SampleValueRange implements ACSerializable {
    private static final long serialVersionUID = -5905165785787633832L;

    /**
     * For arrays each position holds its own minimum and maximum, so a bound need not equal any
     * single sample. Both bounds stay null until the first non-null value arrives.
     */
    private SampleValue eachValMin;
    private SampleValue eachValMax;

    public void update(final SampleValue value, final double count) {
        this.update(value);
    }

    public void merge(final SampleValueRange range) {
        this.update(range.eachValMax);
        this.update(range.eachValMin);
    }

    @Override
    public void writeObject(final DataOutput dataOutput) throws IOException {
        SampleValueUtil.writeObject(this.eachValMin, dataOutput);
        SampleValueUtil.writeObject(this.eachValMax, dataOutput);
    }

    @Override
    public SampleValueRange readObject(final DataInput dataInput) throws IOException {
        this.eachValMin = SampleValueUtil.readObject(dataInput);
        this.eachValMax = SampleValueUtil.readObject(dataInput);
        return this;
    }

    public SampleValue getEachValMin() {
        return this.eachValMin;
    }

    public SampleValue getEachValMax() {
        return this.eachValMax;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((this.eachValMax == null) ? 0 : this.eachValMax.hashCode());
        result = prime * result + ((this.eachValMin == null) ? 0 : this.eachValMin.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SampleValueRange other = (SampleValueRange) obj;
        if (this.eachValMax == null) {
            if (other.eachValMax != null) {
                return false;
            }
        } else if (!this.eachValMax.equals(other.eachValMax)) {
            return false;
        }
        if (this.eachValMin == null) {
            if (other.eachValMin != null) {
                return false;
            }
        } else if (!this.eachValMin.equals(other.eachValMin)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder("SampleValueRange [")
            .append("eachValMin=").append(this.eachValMin)
            .append(", eachValMax=").append(this.eachValMax)
            .append("]")
            .toString();
    }

    /**
     * Null values are ignored. Values fed in should share one type with the stored bounds: a STD
     * value against NON_STD bounds makes getStdValue on the bound throw
     * UnsupportedOperationException.
     */
    private void update(final SampleValue value) {

        if (value == null) {
            return;
        }

        // Cloning keeps later in-place edits of the bounds from reaching the caller's sample; on
        // the first call the comparisons below then change nothing.
        if (this.eachValMin == null) {
            this.eachValMin = (SampleValue) value.clone();
        }

        if (this.eachValMax == null) {
            this.eachValMax = (SampleValue) value.clone();
        }

        switch (value.getType()) {
            case STD:
                if (value.getStdValue() < this.eachValMin.getStdValue()) {
                    this.eachValMin.setStdValue(value.getStdValue());
                }

                if (value.getStdValue() > this.eachValMax.getStdValue()) {
                    this.eachValMax.setStdValue(value.getStdValue());
                }

                break;
            case NON_STD:
                // minVals and maxVals are the bounds' own arrays and are edited in place. The loop
                // runs over the bound's length, so a sample must have at least that many elements
                // or indexing throws. Example: with min [1, 5] and max [1, 5], the sample [3, 2]
                // gives min [1, 2] and max [3, 5].
                final double[] curVals = value.getNonStdValue();
                final double[] minVals = this.eachValMin.getNonStdValue();
                final double[] maxVals = this.eachValMax.getNonStdValue();

                for (int i = 0; i < minVals.length; i++) {
                    if (curVals[i] < minVals[i]) {
                        minVals[i] = curVals[i];
                    }

                    if (curVals[i] > maxVals[i]) {
                        maxVals[i] = curVals[i];
                    }
                }

                this.eachValMin.setNonStdValue(minVals);
                this.eachValMax.setNonStdValue(maxVals);
                break;
            default:
                break;
        }
    }
}
