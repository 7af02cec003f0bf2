/*
 * Identifies a field by an array of integer codes, one per dimension or metric, where -1 stands
 * for any value. Constructors copy or parse the codes and then set hasWildcard by scanning for -1.
 * fromWildcard is only carried along from the constructor argument, a copied ID or the stream.
 * equals treats a -1 on either side as a match, so IDs are compared position by position rather
 * than exactly.
 */
package com.qualara.ac.actimeseries.meta;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class FieldID implements ACSerializable {
    private static final long serialVersionUID = 8416514799139393665L;

    public static final int encodedWildcard = -1;

    private int[] dimMetricValue = null;
    /**
     * Set from the codes by checkWildcard, except that the copy constructor and readObject take
     * the stored flag as it is.
     */
    boolean hasWildcard = false;
    boolean fromWildcard = false;

    public FieldID() {
    }

    public FieldID(final int id) {
        this(new int[] { id });
    }

    /**
     * Parses dash-separated codes, so "3-7-1" gives [3, 7, 1]. An empty string gives a zero-length
     * array, and any piece that is not an integer makes parseInt throw.
     */
    public FieldID(final String series) {
        if (!series.isEmpty()) {
            final String[] ss = series.split("-");
            this.dimMetricValue = new int[ss.length];
            for (int i = 0; i < this.dimMetricValue.length; i++) {
                this.dimMetricValue[i] = Integer.parseInt(ss[i]);
            }
        } else {
            this.dimMetricValue = ArrayUtils.ZERO_INT_ARRAY;
        }
        checkWildcard();
    }

    public FieldID(final int[] dimMetricField) {
        this(dimMetricField, false);
    }

    /**
     * Copies the array, so later edits by the caller do not change this ID.
     */
    public FieldID(final int[] dimMetricField, final boolean fromWildcard) {
        this.dimMetricValue = new int[dimMetricField.length];

        System.arraycopy(dimMetricField, 0, this.dimMetricValue, 0, dimMetricField.length);

        checkWildcard();
        this.fromWildcard = fromWildcard;
    }

    public FieldID(final FieldID other) {
        int length = other.dimMetricValue.length;

        this.dimMetricValue = new int[length];
        System.arraycopy(other.dimMetricValue, 0, this.dimMetricValue, 0, length);
        this.hasWildcard = other.hasWildcard;
        this.fromWildcard = other.fromWildcard;
    }

    /**
     * Returns the internal array, not a copy.
     */
    public int[] getDimMetricValue() {
        return this.dimMetricValue;
    }

    public boolean hasWildcard() {
        return this.hasWildcard;
    }

    public boolean isFromWildcard() {
        return this.fromWildcard;
    }

    @Override
    public void writeObject(final DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeIntArray(this.dimMetricValue, dataOutput);
        dataOutput.writeBoolean(this.hasWildcard);
        dataOutput.writeBoolean(this.fromWildcard);
    }

    @Override
    public Object readObject(final DataInput dataInput) throws IOException {
        this.dimMetricValue = ACSerializationUtils.readIntArray(dataInput);
        this.hasWildcard = dataInput.readBoolean();
        this.fromWildcard = dataInput.readBoolean();

        return this;
    }

    @Override
    public String toString() {
        // Joins the codes with dashes, so [3, 7, 1] gives "3-7-1"; at least one code is required.
        final StringBuilder ss = new StringBuilder(Integer.toString(this.dimMetricValue[0]));
        for (int i = 1; i < this.dimMetricValue.length; i++) {
            ss.append("-" + this.dimMetricValue[i]);
        }
        return ss.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.dimMetricValue);
        return result;
    }

    /**
     * The lengths must match, and each position then matches when the codes are equal or either
     * one is -1. So [3, -1] equals both [3, 7] and [3, 8], while [3, 7] and [3, 8] differ.
     */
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
        final FieldID other = (FieldID) obj;
        if (this.dimMetricValue.length != other.dimMetricValue.length) {
            return false;
        }
        for (int i = 0; i < this.dimMetricValue.length; i++) {
            int thisValue = this.dimMetricValue[i], otherValue = other.dimMetricValue[i];

            if (thisValue != otherValue && thisValue != encodedWildcard && otherValue != encodedWildcard) {
                return false;
            }
        }

        return true;
    }

    private void checkWildcard() {
        for (final int v : this.dimMetricValue) {
            if (v == encodedWildcard) {
                this.hasWildcard = true;
                break;
            }
        }
    }
}
