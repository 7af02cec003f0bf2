package com.qualara.ac.acpmml.model.stem;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.ac.acmetadata.Variable;

import java.util.Arrays;

/**
 * The TrainingInstances class stores the information of the training instances
 * .
 */
public class TrainingInstances {
    private TimerIndex timer = null;
    private int numOfMissingRecords = 0;
    /**
     * 0 means unset; only 2 or 3 is ever stored, by the constructor or by setDimension.
     */
    private int dimension = 0;
    private Variable areaSize = null;

    private Variable locationU = null;
    private Variable locationV = null;
    private Variable locationW = null;

    private double[] coordinateU = null;
    private double[] coordinateV = null;
    private double[] coordinateW = null; // for 3D

    private int length = 0;
    /**
     * length, L, N and D are set together only through setRecordsInfo and are stored without
     * checks.
     */
    private int L = 0;
    private int N = 0;
    private int D = 0;
    private String extCSVfile = "";
    private String extXMLFile = "";

    /**
     * Constructor for TrainingInstances
     */
    public TrainingInstances() {
        super();
    }

    /**
     * Constructor for TrainingInstances
     *
     * @param dim - the dimension, kept only if it is 2 or 3
     */
    public TrainingInstances(int dim) {
        super();
        // Any other value leaves the dimension at 0, which setDimension can still fill later.
        if (dim == 2 || dim == 3) {
            this.dimension = dim;
        }
    }

    /**
     * getTimer: get timer index
     *
     * @return TimerIndex: the timer index
     */
    public TimerIndex getTimer() {
        return this.timer;
    }

    /**
     * setTimer
     *
     * @param timer the timer to set
     */
    public void setTimer(TimerIndex timer) {
        this.timer = timer;
    }

    /**
     * getNumOfMissingRecords
     *
     * @return The count of the missing records
     */
    public int getNumOfMissingRecords() {
        return this.numOfMissingRecords;
    }

    /**
     * setNumOfMissingRecords
     *
     * @param numOfMissingRecords the numOfMissingRecords to set
     */
    public void setNumOfMissingRecords(int numOfMissingRecords) {
        this.numOfMissingRecords = numOfMissingRecords;
    }

    /**
     * setRecordsInfo
     *
     * @param length -
     * @param l      -
     * @param n      -
     * @param d      -
     */
    public void setRecordsInfo(int length, int l, int n, int d) {
        this.length = length;
        this.L = l;
        this.N = n;
        this.D = d;
    }

    /**
     * setDimension: 2D or 3D
     *
     * @param dim - the dimension
     * @return int: dimension
     */
    public int setDimension(int dim) {
        // Write-once: the value is taken only while dimension is still 0, so one set by the
        // constructor or an earlier call is never replaced. Example: built with 3, setDimension(2)
        // leaves 3 and returns 3.
        if (this.dimension == 0 && (dim == 2 || dim == 3)) {
            this.dimension = dim;
        }
        // Returns the dimension actually in effect, which may differ from the argument; callers
        // should use this value.
        return this.dimension;
    }

    /**
     * getDimension: 2D or 3D
     *
     * @return int: dimension
     */
    public int getDimension() {
        return this.dimension;
    }

    /**
     * getPoint
     *
     * @param index - the index of points
     * @return double[]: the Points U, V W
     */
    public double[] getPoint(int index) {
        double[] point = null;

        // Only a dimension of exactly 2 takes this path; an unset dimension of 0 needs W
        // coordinates as well.
        if (dimension == 2) {
            // The arrays must exist and have equal lengths, but index is not checked, so an
            // out-of-range index throws ArrayIndexOutOfBoundsException.
            if (coordinateU == null || coordinateV == null || (coordinateU.length != coordinateV.length)) {
                throw new ACException(ACMessages.INTERNAL_ERROR);

            }
            // A new array is built on each call, so callers may change the returned point without
            // affecting the stored coordinates.
            point = new double[2];
            point[0] = coordinateU[index];
            point[1] = coordinateV[index];
        }
        // any other dimension is treated as 3D
        else {
            if (coordinateU == null || coordinateV == null || coordinateW == null
                    || coordinateU.length != coordinateV.length || coordinateV.length != coordinateW.length) {
                throw new ACException(ACMessages.INTERNAL_ERROR);

            }
            point = new double[3];
            point[0] = coordinateU[index];
            point[1] = coordinateV[index];
            point[2] = coordinateW[index];
        }

        return point;
    }

    /**
     * addUCoordinates
     *
     * @param location    - the  U coordinate of the location
     * @param coordinates - the collection of the U coordinates
     */
    public void addUCoordinates(Variable location, double[] coordinates) {
        // Keeps the caller's array reference; later changes to it show through getPoint and
        // getNLocations. U, V and W lengths are compared only in getPoint.
        this.locationU = location;
        this.coordinateU = coordinates;
    }

    /**
     * addVCoordinates
     *
     * @param location    - the V coordinate of the location
     * @param coordinates - the collection of the V coordinates
     */
    public void addVCoordinates(Variable location, double[] coordinates) {
        this.locationV = location;
        this.coordinateV = coordinates;
    }

    /**
     * addWCoordinates
     *
     * @param location    - the W coordinate of the location
     * @param coordinates - the collection of the w coordinates
     */
    public void addWCoordinates(Variable location, double[] coordinates) {
        this.locationW = location;
        this.coordinateW = coordinates;
    }

    /**
     * getLocationU
     *
     * @return Variable:
     */
    public Variable getLocationU() {
        return this.locationU;
    }

    /**
     * getLocationV
     *
     * @return Variable:
     */
    public Variable getLocationV() {
        return this.locationV;
    }

    /**
     * getLocationW
     *
     * @return Variable:
     */
    public Variable getLocationW() {
        return this.locationW;
    }

    /**
     * getAreaSize
     *
     * @return Variable:
     */
    public Variable getAreaSize() {
        return this.areaSize;
    }

    /**
     * setAreaSize
     *
     * @param areaSize - the size of the area
     */
    public void setAreaSize(Variable areaSize) {
        this.areaSize = areaSize;
    }

    /**
     * getNLocations
     *
     * @return the count of the locations
     */
    public int getNLocations() {
        // Taken from the U coordinates alone; this throws NullPointerException if no U coordinates
        // were added.
        return this.coordinateU.length;
    }

    /**
     * getExtCSVfile
     *
     * @return String:
     */
    public String getExtCSVfile() {
        return this.extCSVfile;
    }

    /**
     * setExtCSVfile
     *
     * @param extCSVfile - external csv file name
     */
    public void setExtCSVfile(String extCSVfile) {
        this.extCSVfile = extCSVfile;
    }

    /**
     * getExtXMLFile
     *
     * @return String: the external xml file name
     */
    public String getExtXMLFile() {
        return this.extXMLFile;
    }

    /**
     * setExtXMLFile
     *
     * @param extXMLFile - the external xml file name
     */
    public void setExtXMLFile(String extXMLFile) {
        this.extXMLFile = extXMLFile;
    }

    /**
     * getLength
     *
     * @return int: length
     */
    public int getLength() {
        return this.length;
    }

    /**
     * getL
     *
     * @return int: L
     */
    public int getL() {
        return this.L;
    }

    /**
     * getN
     *
     * @return int: N
     */
    public int getN() {
        return this.N;
    }

    /**
     * getD
     *
     * @return int: D
     */
    public int getD() {
        return this.D;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Arrays.toString prints "null" for coordinate arrays that were never added; areaSize is
        // not included.
        return "TrainingInstances [timer=" + this.timer + ", numOfMissingRecords=" + this.numOfMissingRecords
                + ", dimension=" + this.dimension + ", locationU=" + this.locationU + ", locationV=" + this.locationV
                + ", locationW=" + this.locationW + ", coordinateU=" + Arrays.toString(this.coordinateU)
                + ", coordinateV=" + Arrays.toString(this.coordinateV) + ", coordinateW="
                + Arrays.toString(this.coordinateW) + ", length=" + this.length + ", L=" + this.L + ", N=" + this.N
                + ", D=" + this.D + ", extCSVfile=" + this.extCSVfile + ", extXMLFile=" + this.extXMLFile + "]";
    }

    /**
     * copyright
     *
     * @return String:
     */
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }
}
