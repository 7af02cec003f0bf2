/*
 * Extends the shared data with per-optimizer state, where every map is keyed by the optimizer's
 * index. It also holds a bit set of converged fits and a single coefficient. Its fields are
 * serialized after the parent's. Because the parent writes a flag that is true for this class,
 * readShared rebuilds it as this type. Each map is read back into a new LinkedHashMap, so entry
 * order survives the round trip and any old contents are dropped.
 */
package com.qualara.ac.paramdistfit.mr;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.tuple.IIPair;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The shared data of the fits of big data, run over the data in passes: for each optimizer (by
 * index) the parameters the mappers evaluate at, what they accumulate (the optimizer's
 * indicator) and, for step halving, the direction and first coefficient; which fits converged;
 * the sign of the objective; the pair of groups of each comparison fit.
 */
public class PDFSharedDataBigData extends PDFSharedData {

    private Map<Integer, double[]> estParams = new LinkedHashMap<Integer, double[]>();
    private Map<Integer, Double> initCoef = new LinkedHashMap<Integer, Double>();
    private Map<Integer, Integer> accumStatsIndicator = new LinkedHashMap<Integer, Integer>();
    private Map<Integer, double[]> estChanges = new LinkedHashMap<Integer, double[]>();
    private Map<Integer, IIPair> optimCompareGroups = new LinkedHashMap<Integer, IIPair>();
    /**
     * Null until set, and written behind a presence boolean so null survives a round trip.
     */
    private CCBitSet modelConverge = null;
    /**
     * Defaults to 1.0 until it is set or read.
     */
    private double coef = 1.0;

    @Override
    public void writeObject(DataOutput out) throws IOException {
        // The parent writes the class flag and its own fields first, and readObject relies on this
        // layout.
        super.writeObject(out);
        writeArrays(estParams, out);
        // Scalar maps are written as a count followed by key and value pairs, in iteration order.
        out.writeInt(initCoef.size());
        for (Map.Entry<Integer, Double> entry : initCoef.entrySet()) {
            out.writeInt(entry.getKey());
            out.writeDouble(entry.getValue());
        }
        out.writeInt(accumStatsIndicator.size());
        for (Map.Entry<Integer, Integer> entry : accumStatsIndicator.entrySet()) {
            out.writeInt(entry.getKey());
            out.writeInt(entry.getValue());
        }
        writeArrays(estChanges, out);
        out.writeInt(optimCompareGroups.size());
        for (Map.Entry<Integer, IIPair> entry : optimCompareGroups.entrySet()) {
            out.writeInt(entry.getKey());
            // The pair is flattened into two ints, first then second, and readObject rebuilds it
            // in the same order.
            out.writeInt(entry.getValue().first);
            out.writeInt(entry.getValue().second);
        }
        out.writeBoolean(modelConverge != null);
        if (modelConverge != null) {
            ACSerializationUtils.writeCCBitSet(modelConverge, out);
        }
        out.writeDouble(coef);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        // The parent's readObject consumes the class flag and all shared fields, leaving the
        // stream at this class's first field.
        super.readObject(in);
        estParams = readArrays(in);
        // Each map is rebuilt from scratch, so entries from before the read are discarded rather
        // than merged.
        initCoef = new LinkedHashMap<Integer, Double>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            initCoef.put(in.readInt(), in.readDouble());
        }
        accumStatsIndicator = new LinkedHashMap<Integer, Integer>();
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            accumStatsIndicator.put(in.readInt(), in.readInt());
        }
        estChanges = readArrays(in);
        optimCompareGroups = new LinkedHashMap<Integer, IIPair>();
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            optimCompareGroups.put(in.readInt(), new IIPair(in.readInt(), in.readInt()));
        }
        modelConverge = in.readBoolean() ? ACSerializationUtils.readCCBitSet(in) : null;
        coef = in.readDouble();
        return this;
    }

    /**
     * The layout is a count, then for each entry its int key followed by the array as written by
     * ACSerializationUtils. readArrays reads back exactly this layout.
     */
    private static void writeArrays(Map<Integer, double[]> arrays, DataOutput out) throws IOException {
        out.writeInt(arrays.size());
        for (Map.Entry<Integer, double[]> entry : arrays.entrySet()) {
            out.writeInt(entry.getKey());
            ACSerializationUtils.writeDoubleArray(entry.getValue(), out);
        }
    }

    private static Map<Integer, double[]> readArrays(DataInput in) throws IOException {
        Map<Integer, double[]> arrays = new LinkedHashMap<Integer, double[]>();
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            int key = in.readInt();
            arrays.put(key, ACSerializationUtils.readDoubleArray(in));
        }
        return arrays;
    }

    public Map<Integer, double[]> getEstParams() {
        return estParams;
    }

    public void setEstParams(Map<Integer, double[]> estParams) {
        this.estParams = estParams;
    }

    public Map<Integer, Double> getInitCoef() {
        return initCoef;
    }

    public void setInitCoef(Map<Integer, Double> initCoef) {
        this.initCoef = initCoef;
    }

    public Map<Integer, Integer> getAccumStatsIndicator() {
        return accumStatsIndicator;
    }

    public void setAccumStatsIndicator(Map<Integer, Integer> accumStatsIndicator) {
        this.accumStatsIndicator = accumStatsIndicator;
    }

    public Map<Integer, double[]> getEstChanges() {
        return estChanges;
    }

    public void setEstChanges(Map<Integer, double[]> estChanges) {
        this.estChanges = estChanges;
    }

    public Map<Integer, IIPair> getOptimCompareGroups() {
        return optimCompareGroups;
    }

    public void setOptimCompareGroups(Map<Integer, IIPair> optimCompareGroups) {
        this.optimCompareGroups = optimCompareGroups;
    }

    public CCBitSet getModelConverge() {
        return modelConverge;
    }

    public void setModelConverge(CCBitSet modelConverge) {
        this.modelConverge = modelConverge;
    }

    public double getCoef() {
        return coef;
    }

    public void setCoef(double coef) {
        this.coef = coef;
    }
}
