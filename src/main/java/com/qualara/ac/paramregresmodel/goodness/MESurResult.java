package com.qualara.ac.paramregresmodel.goodness;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.ac.aclifetime.dp.binning.Binning;
import com.qualara.ac.aclifetime.dp.binning.PointsBinning;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The goodness-of-fit statistics of the Cox-Snell residuals r = -log S(t | x) of the fitted
 * model. The binning job (MODEL_EVAL_BIN) finds the largest residual and cuts [0, max) into
 * numCutpoints equal bins (the last one open to the right); the survival job
 * (MODEL_EVAL_SURVIVE) counts the events and censored residuals of every bin, and the finalizer
 * turns the counts into the Kaplan-Meier survival of the residuals at 0 and at the end of each
 * bin (getSurvivalDistribution). If the model fits, the residuals are unit exponential and
 * -log of that survival follows the identity line. The estimates and their redundancy travel
 * along so that the survival job's mappers can compute the residuals again.
 */
public class MESurResult implements ACSerializable, Mergeable<MESurResult> {

    private double[] estParams = new double[0];
    private CCBitSet redun = null;
    private double maxResidual = 0.0;
    private int numCutpoints = 20;
    private double[] points = null;
    private double upperLimit = 0.0;
    private double[] events = null;
    private double[] censored = null;
    private List<Double> survivalDistribution = new ArrayList<Double>();
    private int nMerged = 1;

    public MESurResult() {
    }

    /** The binning job's result of one mapper. */
    public static MESurResult forBinning(double[] estParams, CCBitSet redun, double maxResidual, int numCutpoints) {
        MESurResult result = new MESurResult();
        result.estParams = estParams;
        result.redun = redun;
        result.maxResidual = maxResidual;
        result.numCutpoints = Math.max(1, numCutpoints);
        return result;
    }

    /** An empty survival job's result over the bins of the binning result. */
    public static MESurResult forSurvival(MESurResult binned) {
        MESurResult result = new MESurResult();
        result.estParams = binned.estParams;
        result.redun = binned.redun;
        result.maxResidual = binned.maxResidual;
        result.numCutpoints = binned.numCutpoints;
        result.points = binned.getBinning().getPoints();
        result.upperLimit = binned.getUpperLimit();
        result.events = new double[result.points.length + 1];
        result.censored = new double[result.points.length + 1];
        return result;
    }

    /** Adds a residual with its weight, as an event or censored. */
    public void add(double residual, double weight, boolean event) {
        int bin = getBinning().indexOf(residual);
        if (event) {
            events[bin] += weight;
        } else {
            censored[bin] += weight;
        }
    }

    /**
     * The cut points: numCutpoints - 1 equal steps below the largest residual, so that the last
     * bin ends there.
     */
    public Binning getBinning() {
        if (points == null) {
            int n = Math.max(1, numCutpoints);
            double step = maxResidual / n;
            double[] cut = new double[step > 0 ? n - 1 : 0];
            for (int i = 0; i < cut.length; i++) {
                cut[i] = (i + 1) * step;
            }
            points = cut;
        }
        return new PointsBinning(points);
    }

    public double getUpperLimit() {
        return points == null && upperLimit == 0.0 ? maxResidual : Math.max(upperLimit, maxResidual);
    }

    public double[] getEstParams() {
        return estParams;
    }

    public CCBitSet getRedun() {
        return redun;
    }

    public double[] getEvents() {
        return events;
    }

    public double[] getCensored() {
        return censored;
    }

    /**
     * The Kaplan-Meier survival of the residuals: 1 at 0, then after each bin, the events of the
     * bin removed from those at risk at its start (censored residuals leave after the bin's
     * events).
     */
    public List<Double> getSurvivalDistribution() {
        return survivalDistribution;
    }

    /** Computes the survival distribution from the merged counts. */
    public void computeSurvivalDistribution() {
        survivalDistribution = new ArrayList<Double>();
        survivalDistribution.add(1.0);
        if (events == null) {
            return;
        }
        double atRisk = 0;
        for (int i = 0; i < events.length; i++) {
            atRisk += events[i] + censored[i];
        }
        double survival = 1.0;
        for (int i = 0; i < events.length; i++) {
            if (atRisk > 0) {
                survival *= 1 - events[i] / atRisk;
            }
            survivalDistribution.add(survival);
            atRisk -= events[i] + censored[i];
        }
    }

    @Override
    public void merge(MESurResult other) {
        if (other == null) {
            return;
        }
        maxResidual = Math.max(maxResidual, other.maxResidual);
        upperLimit = Math.max(upperLimit, other.upperLimit);
        if (events != null && other.events != null) {
            for (int i = 0; i < events.length; i++) {
                events[i] += other.events[i];
                censored[i] += other.censored[i];
            }
        }
        nMerged += other.nMerged;
    }

    @Override
    public int getNMerged() {
        return nMerged;
    }

    private static void writeArray(DataOutput out, double[] values) throws IOException {
        out.writeInt(values == null ? -1 : values.length);
        if (values != null) {
            for (double v : values) {
                out.writeDouble(v);
            }
        }
    }

    private static double[] readArray(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        double[] values = new double[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readDouble();
        }
        return values;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        writeArray(out, estParams);
        out.writeInt(redun == null ? -1 : redun.size());
        if (redun != null) {
            for (int i = 0; i < redun.size(); i++) {
                out.writeBoolean(redun.get(i));
            }
        }
        out.writeDouble(maxResidual);
        out.writeInt(numCutpoints);
        writeArray(out, points);
        out.writeDouble(upperLimit);
        writeArray(out, events);
        writeArray(out, censored);
        out.writeInt(survivalDistribution.size());
        for (Double s : survivalDistribution) {
            out.writeDouble(s);
        }
        out.writeInt(nMerged);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        estParams = readArray(in);
        int n = in.readInt();
        redun = null;
        if (n >= 0) {
            redun = new CCBitSet(n);
            for (int i = 0; i < n; i++) {
                redun.set(i, in.readBoolean());
            }
        }
        maxResidual = in.readDouble();
        numCutpoints = in.readInt();
        points = readArray(in);
        upperLimit = in.readDouble();
        events = readArray(in);
        censored = readArray(in);
        int m = in.readInt();
        survivalDistribution = new ArrayList<Double>();
        for (int i = 0; i < m; i++) {
            survivalDistribution.add(in.readDouble());
        }
        nMerged = in.readInt();
        return this;
    }
}
