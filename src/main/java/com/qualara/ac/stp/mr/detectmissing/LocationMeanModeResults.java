/*
 * Stores one row of mean or mode values per location, keyed by a location index, and serializes
 * them. addValue appends an index together with a copy of each MeanOrMode's current value. A
 * lookup finds the row by binary search over the index list, so indexes must be added in ascending
 * order. The stream holds the index list followed by one double list per index, and readObject
 * reads back exactly as many lists as there are indexes.
 */
package com.qualara.ac.stp.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acstem.mr.detectmissing.MeanOrMode;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  Description
 *     The class implements the mean/mode information of results
 *
 *  Major classes contained
 *  LocationMeanModeResults
 */
public class LocationMeanModeResults implements ACSerializable {

    private static final long serialVersionUID = -8188575789629468587L;

    /**
     *   @return Mr version of copyright
     */
    public String copyright() {
        return "Copyright Northwind Analytics 2011";
    }

    private List<List<Double>> values;
    private List<Integer> locationIndexs;

    public LocationMeanModeResults() {
        values = new ArrayList<List<Double>>();
        locationIndexs = new ArrayList<Integer>();
    }

    public void addValue(int locationIndex, List<MeanOrMode> means) {
        locationIndexs.add(locationIndex);
        List<Double> cur = new ArrayList<Double>();
        values.add(cur);
        for (int i = 0; i < means.size(); i++) {
            cur.add(means.get(i).getValue());
        }
    }

    public double getMeanOrModeValue(int locationIndex, int varIndex) {
        // With indexes [2, 5, 9], looking up 5 gives row 1. If the index was never added,
        // binarySearch returns a negative number and get throws IndexOutOfBoundsException.
        return values.get(Collections.binarySearch(locationIndexs, locationIndex)).get(varIndex);
    }

    public int sizeOfLocations() {
        return locationIndexs.size();
    }

    public int sizeOfVariables() {
        int ret = 0;
        // The column count comes from the first row only, which matches the other rows only if
        // each row was built from a means list of the same length. With no locations it is 0.
        if (sizeOfLocations() > 0)
            ret = values.get(0).size();
        return ret;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeIntList(locationIndexs, dataOutput);
        for (int i = 0; i < values.size(); i++)
            ACSerializationUtils.writeDoubleList(values.get(i), dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        locationIndexs = ACSerializationUtils.readIntArrayList(dataInput);
        values = new ArrayList<List<Double>>();
        for (int i = 0; i < locationIndexs.size(); i++)
            values.add(ACSerializationUtils.readDoubleArrayList(dataInput));
        return this;
    }

    @Override
    public String toString() {
        return "LocationMeanModeResults [values=" + values + ", locationIndexs=" + locationIndexs + "]";
    }
}
