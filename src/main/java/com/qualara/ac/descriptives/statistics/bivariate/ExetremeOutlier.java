/*
 * Holds one extreme outlier's value, record ID values, weight and strength, with a clone and
 * binary serialization. The record ID array is never null: both the constructor and readObject
 * replace null with an empty array, which keeps clone, writeObject and toString working.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * One extreme outlier of a continuous field: its value, the record ID values of its record, its
 * frequency weight and its strength (distance beyond the nearer outlier boundary, relative to the
 * distance between the two boundaries).
 */
public class ExetremeOutlier implements ACSerializable, Cloneable {

    private static final long serialVersionUID = -8093127781180716655L;

    private double value;
    private DataVal[] recIDValues;
    private double weight;
    private double outlierStrength;

    public ExetremeOutlier() {
        // Zero value, weight and strength with no record IDs; readObject uses this form before
        // filling it in.
        this(0.0, new DataVal[0], 0.0, 0.0);
    }

    public ExetremeOutlier(double value, DataVal[] recIDValues, double weight, double outlierStrength) {
        this.value = value;
        // A null ID array is replaced by an empty one.
        this.recIDValues = recIDValues == null ? new DataVal[0] : recIDValues;
        this.weight = weight;
        this.outlierStrength = outlierStrength;
    }

    public double getValue() {
        return value;
    }

    public DataVal[] getRecIDValues() {
        // Returns the stored array itself, so changes made by the caller show up in this object.
        return recIDValues;
    }

    public double getWeight() {
        return weight;
    }

    public double getOutlierStrength() {
        return outlierStrength;
    }

    @Override
    public ExetremeOutlier clone() {
        // Copies the array but not its DataVal elements, which the clone shares with this object.
        return new ExetremeOutlier(value, recIDValues.clone(), weight, outlierStrength);
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Writes the three doubles, then the ID list; readObject reads them back in the same
        // order.
        dataOutput.writeDouble(value);
        dataOutput.writeDouble(weight);
        dataOutput.writeDouble(outlierStrength);
        ACSerializationUtils.writeDataValList(Arrays.asList(recIDValues), dataOutput);
    }

    @Override
    public ExetremeOutlier readObject(DataInput dataInput) throws IOException {
        value = dataInput.readDouble();
        weight = dataInput.readDouble();
        outlierStrength = dataInput.readDouble();
        java.util.List<DataVal> ids = ACSerializationUtils.readDataValArrayList(dataInput);
        // A null list read from the stream becomes an empty array, so the array is still never
        // null.
        recIDValues = ids == null ? new DataVal[0] : ids.toArray(new DataVal[0]);
        return this;
    }

    @Override
    public String toString() {
        return "ExetremeOutlier [value=" + value + ", recIDValues=" + Arrays.toString(recIDValues) + ", weight="
                + weight + ", outlierStrength=" + outlierStrength + "]";
    }
}
