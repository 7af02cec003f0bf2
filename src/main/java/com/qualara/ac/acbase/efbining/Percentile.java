/*
 * Holds one approximate percentile: the target percentage, used as a fraction of total weight
 * (EqualFreqBinning fills it once accumulated weight reaches percentage times total weight), plus
 * the chosen bin's mean as value and a lower/upper span. The fields are public and are written
 * directly by that binning calculation. isExact reports whether the span has shrunk to a point.
 * Serialization writes the four doubles in a fixed order that reading must mirror.
 */
package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Approximate percentile.
 **/
public class Percentile implements ACSerializable {

    private static final long serialVersionUID = -662441271473302423L;

    /**
     * Percentage of percentile.
     */
    public double percentage;

    /**
     * Percentile value.
     */
    public double value;

    /**
     * Min and Max value of bin.
     **/
    public double lower;
    public double upper;

    /**
     * A percentage of 0 is reached by the first bin the binning processes, because any
     * non-negative accumulated weight is at least 0 times the total.
     */
    public Percentile() {
        this(0);
    }

    /**
     * Value, lower and upper start at 0.0 and keep those values until some bin reaches this
     * percentage.
     */
    public Percentile(final double percentage) {
        this(percentage, 0.0, 0.0, 0.0);
    }

    public Percentile(final double percentage, final double value,
            final double lower, final double upper) {
        this.percentage = percentage;
        this.value = value;
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Because of the existence of predefined error boundary for the code,
     * approximate percentiles are too approximate. We need a threshold to
     * judge whether they are exact percentiles.
     *
     * @return true when an approximate percentile is indeed exact.
     */
    public boolean isExact() {
        // The 1e-14 tolerance absorbs rounding: for example, lower 2.0 and upper 2.0 count as
        // exact, while 2.0 to 2.5 does not.
        if (this.upper - this.lower < 1.0e-14) {
            return true;
        }
        return false;
    }

    @Override
    public void writeObject(final DataOutput dataOutput) throws IOException {
        // The order is percentage, value, lower, upper, and readObject must read in exactly this
        // order.
        dataOutput.writeDouble(this.percentage);
        dataOutput.writeDouble(this.value);
        dataOutput.writeDouble(this.lower);
        dataOutput.writeDouble(this.upper);
    }

    @Override
    public Object readObject(final DataInput dataInput) throws IOException {
        // Overwrites this instance in place and returns it, so a caller can fill an empty
        // Percentile.
        this.percentage = dataInput.readDouble();
        this.value = dataInput.readDouble();
        this.lower = dataInput.readDouble();
        this.upper = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        // Each double is folded into an int by XOR of its high and low 32 bits, over the same four
        // fields equals compares, so equal objects hash alike.
        temp = Double.doubleToLongBits(this.lower);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.percentage);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.upper);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(this.value);
        result = prime * result + (int) (temp ^ (temp >>> 32));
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
        final Percentile other = (Percentile) obj;
        // Comparing raw bits makes NaN equal to NaN but 0.0 unequal to -0.0.
        if (Double.doubleToLongBits(this.lower) != Double
                .doubleToLongBits(other.lower)) {
            return false;
        }
        if (Double.doubleToLongBits(this.percentage) != Double
                .doubleToLongBits(other.percentage)) {
            return false;
        }
        if (Double.doubleToLongBits(this.upper) != Double
                .doubleToLongBits(other.upper)) {
            return false;
        }
        if (Double.doubleToLongBits(this.value) != Double
                .doubleToLongBits(other.value)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder("Percentile [percentage=").append(
                this.percentage).append(", value=").append(this.value)
                .append(", lower=").append(this.lower).append(", upper=")
                .append(this.upper).append("]").toString();
    }

    public double getPercentage() {
        return this.percentage;
    }

    public double getValue() {
        return this.value;
    }

    public double getLower() {
        return this.lower;
    }

    public double getUpper() {
        return this.upper;
    }
}
