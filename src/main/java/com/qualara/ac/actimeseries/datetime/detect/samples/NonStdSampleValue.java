/*
 * Holds a sample made of several doubles and gives it the ordering, equality, hashing, copying and
 * binary form that SampleValue asks for. The array is kept by reference: the constructor stores it
 * as given and getNonStdValue hands it out. Callers such as SampleValueRange change this object by
 * writing into that array, while clone copies it so such writes never reach the source. Only the
 * NON_STD accessors work; the STD ones throw.
 */
package com.qualara.ac.actimeseries.datetime.detect.samples;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NonStdSampleValue implements SampleValue, Cloneable {
    private static final long serialVersionUID = -7392706716670689621L;

    private double[] values;

    /**
     * Varargs call sites get a fresh array, but an array passed explicitly is shared with the
     * caller.
     */
    public NonStdSampleValue(double... values) {
        this.values = values;
    }

    /**
     * Leaves values null, for readObject to fill.
     */
    public NonStdSampleValue() {
    }

    /**
     * Compares element by element with Double.compare and stops at the first difference: [1, 2]
     * against [1, 3] stops at index 1 and gives a negative result, while equal arrays, including
     * two empty ones, give 0. The other value must be a NonStdSampleValue of the same length, or
     * the cast or the length check throws.
     */
    @Override
    public int compareTo(final SampleValue o) {
        final NonStdSampleValue o2 = (NonStdSampleValue) o;

        if (this.values.length != o2.values.length) {
            throw new IllegalArgumentException();
        }

        int result = 0;
        for (int i = 0; i < this.values.length; i++) {
            result = Double.compare(this.values[i], o2.values[i]);
            if (result != 0) {
                break;
            }
        }

        return result;
    }

    @Override
    public void writeObject(final DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(this.values.length);
        for (final double d : this.values) {
            dataOutput.writeDouble(d);
        }
    }

    /**
     * Reads the length and then that many doubles, matching writeObject, and replaces any earlier
     * array.
     */
    @Override
    public NonStdSampleValue readObject(final DataInput dataInput) throws IOException {
        final int len = dataInput.readInt();
        this.values = new double[len];
        for (int i = 0; i < len; i++) {
            this.values[i] = dataInput.readDouble();
        }

        return this;
    }

    @Override
    public SampleValue.ValueType getType() {
        return ValueType.NON_STD;
    }

    @Override
    public double getStdValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public double[] getNonStdValue() {
        return this.values;
    }

    @Override
    public void setStdValue(final double value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setNonStdValue(final double[] values) {
        this.values = values;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(this.values);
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
        final NonStdSampleValue other = (NonStdSampleValue) obj;
        if (!Arrays.equals(this.values, other.values)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder("NonStdSampleValue [")
            .append("values=").append(Arrays.toString(this.values))
            .append("]")
            .toString();
    }

    @Override
    public Object clone() {
        NonStdSampleValue result;

        try {
            result = (NonStdSampleValue) super.clone();

            result.values = this.values != null ? this.values.clone() : null;
        } catch (final CloneNotSupportedException e) {
            throw new ACException(e, ACMessages.INTERNAL_ERROR);
        }

        return result;
    }
}
