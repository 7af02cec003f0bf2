package com.qualara.ac.acstem.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A location of the spatio-temporal models: one coordinate per location field. Points are equal
 * when all their coordinates are, and they sort coordinate by coordinate.
 */
public class STPoint implements ACSerializable, Comparable<STPoint> {

    private static final long serialVersionUID = 5383637217738245091L;

    private double[] coordinates;

    public STPoint() {
        this(0);
    }

    /**
     * @param dimension the number of coordinates, all 0 at first
     */
    public STPoint(int dimension) {
        coordinates = new double[dimension];
    }

    /**
     * @param coordinates the coordinates, copied
     */
    public STPoint(double[] coordinates) {
        setLocation(coordinates);
    }

    public int dimension() {
        return coordinates.length;
    }

    public double getCoordinate(int i) {
        return coordinates[i];
    }

    public void setCoordinate(int i, double value) {
        coordinates[i] = value;
    }

    public void setCoordinate(int i, Double value) {
        coordinates[i] = value.doubleValue();
    }

    /**
     * @param location the new coordinates, copied; the dimension becomes their number
     */
    public void setLocation(double[] location) {
        coordinates = location.clone();
    }

    /**
     * @return the Euclidean distance to the other point
     */
    public double distance(STPoint other) {
        double sum = 0;
        for (int i = 0; i < coordinates.length; i++) {
            double d = coordinates[i] - other.coordinates[i];
            sum += d * d;
        }
        return Math.sqrt(sum);
    }

    /**
     * @return the coordinates as real values, the sorting fields of a record keyed by location
     */
    public List<DataVal> toDataVals() {
        List<DataVal> vals = new ArrayList<DataVal>(coordinates.length);
        for (double c : coordinates) {
            vals.add(new RealVal(c));
        }
        return vals;
    }

    /**
     * @return the point whose coordinates are the given real values
     */
    public static STPoint fromDataVals(List<DataVal> vals) {
        STPoint pt = new STPoint(vals.size());
        for (int i = 0; i < vals.size(); i++) {
            pt.coordinates[i] = ((RealVal) vals.get(i)).getVal();
        }
        return pt;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(coordinates.length);
        for (double c : coordinates) {
            dataOutput.writeDouble(c);
        }
    }

    @Override
    public STPoint readObject(DataInput dataInput) throws IOException {
        coordinates = new double[dataInput.readInt()];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = dataInput.readDouble();
        }
        return this;
    }

    @Override
    public int compareTo(STPoint other) {
        int n = Math.min(coordinates.length, other.coordinates.length);
        for (int i = 0; i < n; i++) {
            int c = Double.compare(coordinates[i], other.coordinates[i]);
            if (c != 0) {
                return c;
            }
        }
        return coordinates.length - other.coordinates.length;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof STPoint && Arrays.equals(coordinates, ((STPoint) obj).coordinates);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(coordinates);
    }

    @Override
    public String toString() {
        return Arrays.toString(coordinates);
    }
}
