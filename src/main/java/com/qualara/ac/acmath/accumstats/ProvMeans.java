package com.qualara.ac.acmath.accumstats;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.math.MissingValue;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Weighted means and cross-products of a vector of variables (for regressions: the design row
 * followed by the dependent variable), accumulated record by record with provisional means and
 * merged across data parts.
 * <p>
 * With an intercept the cross-products are taken around the means (sums of squares and
 * cross-products of deviations, updated with the provisional-means algorithm, which keeps them
 * accurate), so a regression with intercept needs only them and the means. Without an intercept
 * they are the raw sums of weighted products (X'WX), which a regression through the origin needs;
 * then rows may also be given sparsely (values and their positions).
 */
public class ProvMeans implements ACSerializable {

    /** number of variables */
    private int nVars = 0;
    /** whether the cross-products are centered (model with intercept) */
    private boolean hasIntercept = false;
    /** sum of the weights */
    private double sumOfWeights = 0.0;
    /** number of records used */
    private long nRecords = 0;
    /** weighted means */
    private double[] means = null;
    /** cross-products: centered with intercept, raw without */
    private DenseSymMatrix xProds = null;

    /**
     * Creates an empty object, to be filled by {@link #readObject(DataInput)}.
     */
    public ProvMeans() {
    }

    /**
     * Creates the accumulators for nVars variables.
     *
     * @param hasIntercept true: cross-products around the means; false: raw cross-products
     */
    public ProvMeans(int nVars, boolean hasIntercept) {
        this.nVars = nVars;
        this.hasIntercept = hasIntercept;
        this.means = new double[nVars];
        this.xProds = new DenseSymMatrix(nVars);
    }

    /**
     * Adds a record with weight 1.
     */
    public boolean update(double[] values) {
        return update(values, 1.0);
    }

    /**
     * Adds a record (values of all variables) with the given weight.
     *
     * @return false (and nothing added) if the record is too short, holds a missing value, or the
     *         weight is missing or not positive
     */
    public boolean update(double[] values, double weight) {
        if (means == null || values == null || values.length < nVars || MissingValue.isMissing(weight)
                || weight <= 0.0) {
            return false;
        }
        for (int i = 0; i < nVars; i++) {
            if (MissingValue.isMissing(values[i])) {
                return false;
            }
        }
        double oldW = sumOfWeights;
        double newW = oldW + weight;
        double[] m = xProds.getMatrix();
        if (hasIntercept) {
            // provisional means: C += w * oldW / newW * d * d', d the deviation from the old mean
            double[] d = new double[nVars];
            for (int i = 0; i < nVars; i++) {
                d[i] = values[i] - means[i];
                means[i] += weight / newW * d[i];
            }
            double f = weight * oldW / newW;
            int k = 0;
            for (int i = 0; i < nVars; i++) {
                double fdi = f * d[i];
                for (int j = 0; j <= i; j++) {
                    m[k++] += fdi * d[j];
                }
            }
        } else {
            for (int i = 0; i < nVars; i++) {
                means[i] += weight / newW * (values[i] - means[i]);
            }
            xProds.updateXX(values, weight);
        }
        sumOfWeights = newW;
        nRecords++;
        return true;
    }

    /**
     * Adds a record given sparsely: values[k] is the value of variable indices[k]; every other
     * variable is 0. Entries with a negative index are skipped.
     *
     * @return false (and nothing added) if an index is out of range, a value or the weight is
     *         missing, or the weight is not positive
     */
    public boolean update(double[] values, int[] indices, double weight) {
        if (means == null || values == null || indices == null || MissingValue.isMissing(weight) || weight <= 0.0) {
            return false;
        }
        int n = Math.min(values.length, indices.length);
        for (int k = 0; k < n; k++) {
            if (indices[k] >= nVars || (indices[k] >= 0 && MissingValue.isMissing(values[k]))) {
                return false;
            }
        }
        if (hasIntercept) {
            double[] dense = new double[nVars];
            for (int k = 0; k < n; k++) {
                if (indices[k] >= 0) {
                    dense[indices[k]] += values[k];
                }
            }
            return update(dense, weight);
        }
        double oldW = sumOfWeights;
        double newW = oldW + weight;
        double f = weight / newW;
        for (int i = 0; i < nVars; i++) {
            means[i] -= f * means[i];
        }
        double[] m = xProds.getMatrix();
        for (int a = 0; a < n; a++) {
            int ia = indices[a];
            if (ia < 0) {
                continue;
            }
            means[ia] += f * values[a];
            for (int b = 0; b < n; b++) {
                int ib = indices[b];
                if (ib < 0 || ib > ia) {
                    continue;
                }
                // every ordered pair with ib <= ia; entries sharing a position add up correctly
                m[ia * (ia + 1) / 2 + ib] += weight * values[a] * values[b];
            }
        }
        sumOfWeights = newW;
        nRecords++;
        return true;
    }

    /**
     * Merges the statistics of other (same variables, other data) into this object (parallel
     * combination of provisional means and cross-products).
     *
     * @return false (and nothing changed) if the number of variables or the centering differs
     */
    public boolean merge(ProvMeans other) {
        if (other == null || other.means == null) {
            return true;
        }
        if (means == null) {
            nVars = other.nVars;
            hasIntercept = other.hasIntercept;
            means = other.means.clone();
            xProds = new DenseSymMatrix(other.xProds);
            sumOfWeights = other.sumOfWeights;
            nRecords = other.nRecords;
            return true;
        }
        if (other.nVars != nVars || other.hasIntercept != hasIntercept) {
            return false;
        }
        double wa = sumOfWeights;
        double wb = other.sumOfWeights;
        double w = wa + wb;
        if (wb <= 0.0) {
            return true;
        }
        double[] m = xProds.getMatrix();
        double[] mo = other.xProds.getMatrix();
        if (hasIntercept) {
            double[] d = new double[nVars];
            for (int i = 0; i < nVars; i++) {
                d[i] = other.means[i] - means[i];
            }
            double f = wa * wb / w;
            int k = 0;
            for (int i = 0; i < nVars; i++) {
                for (int j = 0; j <= i; j++) {
                    m[k] += mo[k] + f * d[i] * d[j];
                    k++;
                }
            }
        } else {
            for (int k = 0; k < m.length; k++) {
                m[k] += mo[k];
            }
        }
        for (int i = 0; i < nVars; i++) {
            means[i] = (wa * means[i] + wb * other.means[i]) / w;
        }
        sumOfWeights = w;
        nRecords += other.nRecords;
        return true;
    }

    /** @return whether the cross-products are centered (model with intercept) */
    public boolean getHasIntercept() {
        return hasIntercept;
    }

    /** @return the means array itself (null before any size is known) */
    public double[] getMeans() {
        return means;
    }

    /** @return the cross-products matrix itself, centered with intercept, raw without */
    public DenseSymMatrix getXProds() {
        return xProds;
    }

    /** @return the sum of the weights of the records used */
    public double getSumOfWeights() {
        return sumOfWeights;
    }

    /** @return the number of variables */
    public int getNVars() {
        return nVars;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(nVars);
        dataOutput.writeBoolean(hasIntercept);
        dataOutput.writeDouble(sumOfWeights);
        dataOutput.writeLong(nRecords);
        boolean has = means != null;
        dataOutput.writeBoolean(has);
        if (has) {
            for (double v : means) {
                dataOutput.writeDouble(v);
            }
            xProds.writeObject(dataOutput);
        }
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        nVars = dataInput.readInt();
        hasIntercept = dataInput.readBoolean();
        sumOfWeights = dataInput.readDouble();
        nRecords = dataInput.readLong();
        if (dataInput.readBoolean()) {
            means = new double[nVars];
            for (int i = 0; i < nVars; i++) {
                means[i] = dataInput.readDouble();
            }
            xProds = new DenseSymMatrix();
            xProds.readObject(dataInput);
        } else {
            means = null;
            xProds = null;
        }
        return this;
    }

    @Override
    public String toString() {
        return "ProvMeans [nVars=" + nVars + ", hasIntercept=" + hasIntercept + ", sumOfWeights=" + sumOfWeights
                + ", nRecords=" + nRecords + ", means=" + java.util.Arrays.toString(means) + ", xProds=" + xProds + "]";
    }
}
