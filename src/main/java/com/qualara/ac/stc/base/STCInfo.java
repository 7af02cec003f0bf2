/*
 * Holds the spatio-temporal data shared by all clusters: the locations, their labels and label
 * conflicts, neighbor lists, one Bj row and one Fisher information matrix per location, case
 * counts and the observed time range. setBjFcmj files each location's pair into slot arrays sized
 * by the current location count, so the locations must be set before it is called. writeObject and
 * readObject move the counts, time range, Bj rows, Fisher matrices, locations and neighbors
 * through a fixed binary layout in which every array section is prefixed by an int count. The
 * location labels and label conflicts are not part of that layout.
 */
package com.qualara.ac.stc.base;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.datarecord.DataVal;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Shared information among all clusters.
 */
public class STCInfo implements ACSerializable {

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * For serialization.
     */
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(STCInfo.class);

    /*
     * Variables declaration.
     */

    // Locations information.
    private STLocations locations = null;

    // Location label, usually ID variable, of all records.
    // If location label is not given then this variable is of null value.
    private DataVal[] locLabels = null;

    // Conflicts between location label and coordinates.
    private Set<Tuple2<DataVal, DataVal>> labelConflicts = null;

    // Neighbors information
    private int[][] neighbors = null;

    // The Bj matrix.
    private double[][] bj = null;

    // Fisher informatin matrices.
    private DenseSymMatrix[] fcmj = null;

    // Number of Cases
    private long nCases = 0L;
    private long nBadCases = 0L;
    private int nRepeatedCases = 0;
    private int nConflictCases = 0;

    // Time variable range: min and max time points.
    private double minTime = Double.MAX_VALUE;
    /**
     * The starting values are the two extremes, so until the setters are called minTime exceeds
     * maxTime and the pair describes an empty range; writeObject writes these values unchanged.
     */
    private double maxTime = -Double.MAX_VALUE;

    /*
     * getters and setters for each field
     */
    public STLocations getLocations() {
        return locations;
    }

    public void setLocations(STLocations locations) {
        this.locations = locations;
    }

    public DataVal[] getLocLabels() {
        return locLabels;
    }

    public void setLocLabels(DataVal[] locLabels) {
        this.locLabels = locLabels;
    }

    public Set<Tuple2<DataVal, DataVal>> getLabelConflicts() {
        return labelConflicts;
    }

    public void setLabelConflicts(Set<Tuple2<DataVal, DataVal>> labelConflicts) {
        this.labelConflicts = labelConflicts;
    }

    public int[][] getNeighbors() {
        return neighbors;
    }

    public void setNeighbors(int[][] neighbors) {
        this.neighbors = neighbors;
    }

    public double[][] getBj() {
        return bj;
    }

    public void setBj(double[][] bj) {
        this.bj = bj;
    }

    public void setBjFcmj(double[] b_j, DenseSymMatrix fcm_j, STPoint loc) {
        // A null locations object and one with zero locations are treated alike, and both end in
        // INTERNAL_ERROR because no slot index could be found.
        int nLocations = (locations == null) ? 0 : locations.getNLocations();

        if (nLocations == 0) {
            if (log.isEnabledFor(Level.ERROR))
            {
                log.error("STCInfo: No locations exist when setBjFcmj() is attempted.");
            }

            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        // The arrays are allocated once, with one row per location, on the first call and are
        // reused by later calls. For example, with 3 locations the first call creates bj[3][] and
        // fcmj[3], and each later call fills one more slot.
        if (bj == null)
            bj = new double[nLocations][];

        if (fcmj == null)
            fcmj = new DenseSymMatrix[nLocations];

        // The slot is the position of loc within locations; a negative result means the point is
        // not among the known locations, so nothing is stored.
        int index = locations.searchLocationIndex(loc);
        if (index < 0) {
            // fail to find the location point, it should not happen!
            if (log.isEnabledFor(Level.ERROR))
            {
                log.error("STCInfo.setBjFcmj(): The location is not found.");
            }

            throw new ACException(ACMessages.INTERNAL_ERROR);
        }

        // The caller's array and matrix are stored by reference, so changing them later also
        // changes what this object holds.
        bj[index] = b_j;
        fcmj[index] = fcm_j;
    }

    public DenseSymMatrix[] getFcmj() {
        return fcmj;
    }

    public void setFcmj(DenseSymMatrix[] fcmj) {
        this.fcmj = fcmj;
    }

    public long getNCases() {
        return nCases;
    }

    public void setNCases(long nCases) {
        this.nCases = nCases;
    }

    public long getNBadCases() {
        return nBadCases;
    }

    public void setNBadCases(long nBadCases) {
        this.nBadCases = nBadCases;
    }

    public int getNRepeatedCases() {
        return nRepeatedCases;
    }

    public void setNRepeatedCases(int nRepeatedCases) {
        this.nRepeatedCases = nRepeatedCases;
    }

    public int getNConflictCases() {
        return nConflictCases;
    }

    public void setNConflictCases(int nConflictCases) {
        this.nConflictCases = nConflictCases;
    }

    public int getNLocations() {
        return (locations == null) ? 0 : locations.getNLocations();
    }

    public double getMinTime() {
        return minTime;
    }

    public void setMinTime(double minTime) {
        this.minTime = minTime;
    }

    public double getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(double maxTime) {
        this.maxTime = maxTime;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeLong(nCases);
        dataOutput.writeLong(nBadCases);
        dataOutput.writeInt(nRepeatedCases);
        dataOutput.writeInt(nConflictCases);
        dataOutput.writeDouble(minTime);
        dataOutput.writeDouble(maxTime);

        // A null bj and an empty bj are both written as a count of 0. Each row is then written
        // through writeDoubleArray in index order.
        if (bj == null || bj.length == 0) {
            dataOutput.writeInt(0);
        } else {
            dataOutput.writeInt(bj.length);
            for (int i = 0; i < bj.length; i++) {
                ACSerializationUtils.writeDoubleArray(bj[i], dataOutput);
            }
        }

        // The Fisher section has the same layout: a count, then each matrix's own writeObject in
        // index order.
        if (fcmj == null) {
            dataOutput.writeInt(0);
        } else {
            dataOutput.writeInt(fcmj.length);
            for (int i = 0; i < fcmj.length; i++) {
                fcmj[i].writeObject(dataOutput);
            }
        }

        // write locations
        if (locations == null) {
            dataOutput.writeInt(0);
        } else {
            dataOutput.writeInt(1);
            locations.writeObject(dataOutput);
        }

        // write neighbors
        if (neighbors == null) {
            dataOutput.writeInt(0);
        } else {
            dataOutput.writeInt(neighbors.length);
            for (int i = 0; i < neighbors.length; i++) {
                ACSerializationUtils.writeIntArray(neighbors[i], dataOutput);
            }
        }

    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        int temp;

        // Reads must follow the write order exactly: two longs, two ints and two doubles, then the
        // four sections Bj, Fisher, locations and neighbors. Reading them in any other order would
        // misalign every later value.
        nCases = dataInput.readLong();
        nBadCases = dataInput.readLong();
        nRepeatedCases = dataInput.readInt();
        nConflictCases = dataInput.readInt();
        minTime = dataInput.readDouble();
        maxTime = dataInput.readDouble();

        // read bj matrix
        temp = dataInput.readInt();
        // A count of 0 leaves the existing bj untouched rather than setting it to null, and the
        // same holds for the three sections below.
        if (temp > 0) {
            bj = new double[temp][];
            for (int i = 0; i < temp; i++) {

                bj[i] = ACSerializationUtils.readDoubleArray(dataInput);
            }
        }

        // read fcmj matrix
        temp = dataInput.readInt();
        if (temp > 0) {
            fcmj = new DenseSymMatrix[temp];
            for (int i = 0; i < temp; i++) {
                fcmj[i] = new DenseSymMatrix();
                fcmj[i].readObject(dataInput);
            }
        }

        // read locations
        temp = dataInput.readInt();
        if (temp > 0) {
            // A new STLocations is created and then fills itself from the stream.
            locations = new STLocations(2);
            locations.readObject(dataInput);
        }

        // read neighbors
        temp = dataInput.readInt();
        if (temp > 0) {
            neighbors = new int[temp][];
            for (int i = 0; i < temp; i++) {
                neighbors[i] = ACSerializationUtils.readIntArray(dataInput);
            }
        }
        // The method fills this instance in place and returns it.
        return this;
    }

}
