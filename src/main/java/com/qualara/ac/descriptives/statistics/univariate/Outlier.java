package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The outliers of a continuous field on one side: the cut-off boundary, the (weighted) number of
 * values beyond it, and the range that number lies in when it comes from binned (approximate)
 * data: lowerCount counts only the bins wholly beyond the boundary, upperCount also the bins the
 * boundary cuts through. For exact data all three counts are equal.
 */
public class Outlier implements ACSerializable, Cloneable {

    private static final long serialVersionUID = -5529113640146525541L;

    private double boundary = MissingValue.getMissing();
    private double count = 0.0;
    private double lowerCount = 0.0;
    private double upperCount = 0.0;

    public Outlier() {
    }

    public Outlier(double boundary, double count, double lowerCount, double upperCount) {
        this.boundary = boundary;
        this.count = count;
        this.lowerCount = lowerCount;
        this.upperCount = upperCount;
    }

    public double getBoundary() {
        return boundary;
    }

    public double getCount() {
        return count;
    }

    public double getLowerCount() {
        return lowerCount;
    }

    public double getUpperCount() {
        return upperCount;
    }

    @Override
    public Outlier clone() {
        try {
            return (Outlier) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(boundary);
        dataOutput.writeDouble(count);
        dataOutput.writeDouble(lowerCount);
        dataOutput.writeDouble(upperCount);
    }

    @Override
    public Outlier readObject(DataInput dataInput) throws IOException {
        boundary = dataInput.readDouble();
        count = dataInput.readDouble();
        lowerCount = dataInput.readDouble();
        upperCount = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (double d : new double[] { boundary, count, lowerCount, upperCount }) {
            long t = Double.doubleToLongBits(d);
            result = 31 * result + (int) (t ^ (t >>> 32));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        Outlier o = (Outlier) obj;
        return Double.compare(boundary, o.boundary) == 0 && Double.compare(count, o.count) == 0
                && Double.compare(lowerCount, o.lowerCount) == 0 && Double.compare(upperCount, o.upperCount) == 0;
    }

    @Override
    public String toString() {
        return "Outlier [boundary=" + boundary + ", count=" + count + ", lowerCount=" + lowerCount + ", upperCount="
                + upperCount + "]";
    }
}
