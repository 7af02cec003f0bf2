package com.qualara.ac.acstem.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The locations of a spatio-temporal model, in the order they were added or, once sorted, in
 * coordinate order. A location's index is its position in that list.
 */
public class STLocations implements ACSerializable {

    private static final long serialVersionUID = -2474125373946185634L;

    /** number of coordinates of each location */
    protected int dimension;

    /** the locations */
    protected List<STPoint> locations = new ArrayList<STPoint>();

    /** index of each location in the list, rebuilt when the order changes */
    private transient Map<STPoint, Integer> indexes = new HashMap<STPoint, Integer>();

    public STLocations() {
    }

    public STLocations(int dimension) {
        this.dimension = dimension;
    }

    public int setDimension(int dimension) {
        this.dimension = dimension;
        return dimension;
    }

    public int getDimension() {
        return dimension;
    }

    public STPoint getLocation(int index) {
        return locations.get(index);
    }

    public STPoint getLocation(Integer index) {
        return locations.get(index.intValue());
    }

    public void addLocation(STPoint point) {
        if (!indexes.containsKey(point)) {
            indexes.put(point, locations.size());
        }
        locations.add(point);
    }

    /**
     * Sorts the locations in coordinate order.
     */
    public void sortLocationList() {
        Collections.sort(locations);
        indexes.clear();
        for (int i = locations.size() - 1; i >= 0; i--) {
            indexes.put(locations.get(i), i);
        }
    }

    /**
     * @return the index of the location equal to the point, or -1 when there is none
     */
    public int searchLocationIndex(STPoint point) {
        Integer index = indexes.get(point);
        return index == null ? -1 : index.intValue();
    }

    public int getNLocations() {
        return locations.size();
    }

    /**
     * Euclidean distances between all pairs of locations, i < j.
     * 
     * @param distances receives the n(n-1)/2 distances
     * @param utOrder true: row by row of the upper triangle (0-1, 0-2, ..., 1-2, ...); false: column
     *            by column of the lower triangle (1-0, 2-0, 2-1, ...)
     * @return false when the array is too short
     */
    public boolean getAllDistances(double[] distances, boolean utOrder) {
        int n = locations.size();
        if (distances == null || distances.length < n * (n - 1) / 2) {
            return false;
        }
        int k = 0;
        if (utOrder) {
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    distances[k++] = locations.get(i).distance(locations.get(j));
                }
            }
        } else {
            for (int i = 1; i < n; i++) {
                for (int j = 0; j < i; j++) {
                    distances[k++] = locations.get(i).distance(locations.get(j));
                }
            }
        }
        return true;
    }

    /**
     * @param distMat receives the Euclidean distances between the locations without the zero
     *            diagonal: element (i, j), j <= i, is the distance between locations i + 1 and j,
     *            so it is resized to one row fewer than the locations
     */
    public void getAllDistances(DenseSymMatrix distMat) {
        int n = locations.size();
        distMat.setNRows(Math.max(0, n - 1));
        for (int i = 1; i < n; i++) {
            for (int j = 0; j < i; j++) {
                distMat.setElem(i - 1, j, locations.get(i).distance(locations.get(j)));
            }
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(dimension);
        dataOutput.writeInt(locations.size());
        for (STPoint pt : locations) {
            pt.writeObject(dataOutput);
        }
    }

    @Override
    public STLocations readObject(DataInput dataInput) throws IOException {
        dimension = dataInput.readInt();
        int n = dataInput.readInt();
        for (int i = 0; i < n; i++) {
            STPoint pt = new STPoint(dimension);
            pt.readObject(dataInput);
            addLocation(pt);
        }
        return this;
    }

    @Override
    public String toString() {
        return "STLocations [dimension=" + dimension + ", locations=" + locations + "]";
    }
}
