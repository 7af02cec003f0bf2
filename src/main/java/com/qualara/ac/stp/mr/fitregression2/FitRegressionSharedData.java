package com.qualara.ac.stp.mr.fitregression2;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acregres.LiteDesignMatrix;
import com.qualara.ac.acstem.base.STPoint;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class extends {@code ACSerializable}. It represents object that stores
 * all the shared data for the ODT that is transferred from the director to every
 * ODT. These include:
 * <p>
 * <li>The indexes of the fields that contains the location coordinates.</li>
 * <li>The set of invalid points in the whole time-series.</li>
 * <li>The design matrix that is to be traversed by each ODT.</li>
 * </p>
 *
 */
public class FitRegressionSharedData implements ACSerializable {
    private static final long serialVersionUID = -9216301491237542296L;

    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    private List<Integer> indexesOfLocations = null;
    private Set<STPoint> invalidPoints = null;
    private LiteDesignMatrix designMatrix = null;

    /**
     * Default constructor
     *
     */
    public FitRegressionSharedData() {
    }

    /**
     * Constructor
     *
     * @param indexesOfLocations
     *            The indexes of the fields that contains the location
     *            coordinates
     * @param invalidPoints
     *            The set of invalid points in the whole time-series.
     * @param designMatrix
     *            The design matrix to be traversed by each ODT.
     */
    public FitRegressionSharedData(List<Integer> indexesOfLocations, Set<STPoint> invalidPoints, LiteDesignMatrix designMatrix) {
        // References are stored as given, not copied, so later changes by the caller show through.
        this.indexesOfLocations = indexesOfLocations;
        this.invalidPoints = invalidPoints;
        this.designMatrix = designMatrix;
    }

    /**
     * Returns the dimension of the points
     *
     */
    public int getDimensionOfLocations() {
        // Throws NullPointerException on an instance built with the default constructor that was
        // never read.
        return indexesOfLocations.size();
    }

    /**
     * Returns the indexes of location fields
     *
     */
    public List<Integer> getIndexesOfLocations() {
        return indexesOfLocations;
    }

    /**
     * Returns the set of invalid points
     *
     */
    public Set<STPoint> getInvalidLocations() {
        return invalidPoints;
    }

    /**
     * Returns the design matrix
     *
     */
    public LiteDesignMatrix getDesignMatrix() {
        return designMatrix;
    }

    /**
     * A presence flag is written first, so a null set reads back as null rather than as an empty
     * set. The size follows, then each point.
     */
    protected void writeSTPointSet(Set<STPoint> points, DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObjectExistFlag("STPointSet", (points != null), dataOutput);
        if (points != null) {
            dataOutput.writeInt(points.size());
            for (STPoint pt : points) {
                ACSerializationUtils.writeObject(STPoint.class, pt, dataOutput);
            }
        }
    }

    /**
     * Mirrors writeSTPointSet. For example, 3 points are read as the flag, the count 3, then three
     * STPoint objects.
     */
    protected Set<STPoint> readSTPointSet(DataInput dataInput) throws IOException {
        Set<STPoint> points = null;
        if (ACSerializationUtils.readObjectExistFlag("STPointSet", dataInput)) {
            int size = dataInput.readInt();
            // Presized to the written count. Duplicate points in the stream collapse into one
            // entry.
            points = new HashSet<STPoint>(size);

            for (int i = 0; i < size; i++) {
                STPoint pt = ACSerializationUtils.readObject(STPoint.class, dataInput);
                points.add(pt);
            }
        }
        return points;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Order must match readObject: location indexes, invalid points, then the design matrix.
        ACSerializationUtils.writeIntList(indexesOfLocations, dataOutput);
        writeSTPointSet(invalidPoints, dataOutput);
        ACSerializationUtils.writeObject(LiteDesignMatrix.class, designMatrix, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        indexesOfLocations = ACSerializationUtils.readIntArrayList(dataInput);
        invalidPoints = readSTPointSet(dataInput);
        designMatrix = ACSerializationUtils.readObject(LiteDesignMatrix.class, dataInput);
        return this;
    }

    @Override
    public String toString() {
        return "FitRegressionSharedData [indexesOfLocations=" + indexesOfLocations + ", invalidPoints=" + invalidPoints + ", designMatrix=" + designMatrix + "]";
    }

}
