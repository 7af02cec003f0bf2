/*
 * Tracks the largest valid begin or end time across the records. merge combines the per-mapper
 * maxima by keeping the larger one. calculator turns that maximum into numCutPoints evenly spaced
 * cut points, the last one exactly at the maximum. Only maxTime, numCutPoints and any cut points
 * already computed are serialized between stages. getCutPoints computes the points on first use if
 * calculator has not run.
 */
package com.qualara.ac.aclifetime.dp.mr.km;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.aclifetime.dp.enums.RecurrentDataStatus;
import com.qualara.ac.aclifetime.dp.enums.StatusType;
import com.qualara.ac.aclifetime.dp.mr.TimePointsCollector;
import com.qualara.ac.aclifetime.dp.settings.DPSettings;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Finds the cut points of a life table that has no binning of its own: numCutpoints intervals
 * of equal width from 0 to the largest observed time.
 */
public class LTTimePointsCollector implements TimePointsCollector {

    private static final long serialVersionUID = 1L;

    /**
     * A value of -1 means no time has been seen yet. Any time above -1 replaces it, including 0.
     */
    private double maxTime = -1;

    private int numCutPoints = 20;

    private double[] cutPoints = null;

    public LTTimePointsCollector() {
    }

    public LTTimePointsCollector(DPSettings settings) {
        numCutPoints = settings.getNumCutPointBinning();
    }

    @Override
    public void updateTimePoint(StatusType status, double beginTime, double endTime, double frequency) {
        // Both times are checked whatever the status. Missing values and NaN are skipped.
        for (double time : new double[] { beginTime, endTime }) {
            if (!MissingValue.isMissing(time) && !Double.isNaN(time) && time > maxTime) {
                maxTime = time;
            }
        }
    }

    @Override
    public void updateTimePoint(DataVal subjectID, RecurrentDataStatus status, List<double[]> recordList) {
    }

    @Override
    public void merge(TimePointsCollector other) {
        // Taking the larger of the two maxima gives the same result in any merge order. other must
        // be an LTTimePointsCollector.
        maxTime = Math.max(maxTime, ((LTTimePointsCollector) other).maxTime);
    }

    /**
     * The cut points step, 2 step, ..., maxTime with step = maxTime / numCutpoints.
     */
    @Override
    public void calculator() {
        // When no positive time was seen, the cut points are an empty array rather than null, so
        // getCutPoints does not compute them again.
        if (maxTime <= 0) {
            cutPoints = new double[0];
            return;
        }
        cutPoints = new double[numCutPoints];
        // For example, maxTime 10 and numCutPoints 4 give step 2.5 and cut points 2.5, 5, 7.5, 10.
        double step = maxTime / numCutPoints;
        for (int i = 0; i < numCutPoints; i++) {
            cutPoints[i] = (i + 1) * step;
        }
        // Setting the last point to maxTime exactly means floating-point rounding in numCutPoints
        // times step cannot leave it slightly below the largest observed time.
        cutPoints[numCutPoints - 1] = maxTime;
    }

    public double[] getCutPoints() {
        if (cutPoints == null) {
            calculator();
        }
        return cutPoints;
    }

    @Override
    public int getNMerged() {
        return 0;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(maxTime);
        dataOutput.writeInt(numCutPoints);
        // A flag is written before the optional array, and readObject reads them back in the same
        // order.
        dataOutput.writeBoolean(cutPoints != null);
        if (cutPoints != null) {
            ACSerializationUtils.writeDoubleArray(cutPoints, dataOutput);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        maxTime = dataInput.readDouble();
        numCutPoints = dataInput.readInt();
        // When the flag is false, cutPoints stays null, so a later getCutPoints call computes the
        // points from the restored maxTime.
        cutPoints = dataInput.readBoolean() ? ACSerializationUtils.readDoubleArray(dataInput) : null;
        return this;
    }

    @Override
    public String getInstanceClassName() {
        return LTTimePointsCollector.class.getName();
    }

    @Override
    public LTTimePointsCollector clone() {
        // Only numCutPoints is copied. maxTime goes back to -1 and there are no cut points, which
        // makes this an empty collector with the same settings.
        LTTimePointsCollector collector = new LTTimePointsCollector();
        collector.numCutPoints = numCutPoints;
        return collector;
    }
}
