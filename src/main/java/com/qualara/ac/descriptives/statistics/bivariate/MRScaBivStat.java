/*
 * Accumulates weighted moments of a pair of continuous fields so that per-record updates and
 * merges of partial results go through one step, combine, which treats its input as a group with
 * its own weight, means and sums of squares. update always feeds the missing-value cross table,
 * but passes a record to combine only when both values are valid and its weight is positive.
 * getDerivedStatistics turns the six running values into variances, the correlation and two t
 * tests. writeObject and readObject must keep the same field order.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.statistics.MRBivariateStatistics;
import com.qualara.ac.descriptives.statistics.test.TTest;
import com.qualara.ac.descriptives.statistics.test.TestStatUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Map-reduce accumulator of ScaBivStat for a pair of continuous fields: over the records where
 * both are valid, the total weight, both means, the sums of squared deviations and the sum of
 * cross products of deviations (merged with the pairwise formulas, so any split of the data gives
 * the same result); over all records, the missing-value cross table.
 */
public class MRScaBivStat extends ScaBivStat implements MRBivariateStatistics {

    private static final long serialVersionUID = -3402846307781129271L;

    /**
     * Total weight of the records accepted so far; 0 means nothing has been combined yet.
     */
    private double w = 0.0;
    private double meanA = 0.0;
    private double meanB = 0.0;
    /**
     * ssA, ssB and sp are weighted sums of squared deviations and of cross products of deviations,
     * always taken about the current meanA and meanB.
     */
    private double ssA = 0.0;
    private double ssB = 0.0;
    private double sp = 0.0;

    public MRScaBivStat() {
        missTable = new MissingCrossTable();
    }

    /**
     * The serialized size of one pair's statistics, to plan how many pairs one job may compute.
     */
    public static int getByteLength() {
        // Ten 8-byte values plus a fixed 64-byte allowance; writeObject writes six doubles
        // directly and then the missing-value table.
        return 8 * 10 + 64;
    }

    @Override
    public void update(double value1, double value2, double weight) {
        // Counted before the validity check, so the missing-value table sees every record,
        // including those skipped below.
        missTable.update(value1, value2, weight);
        // !(weight > 0) also rejects a NaN weight; a zero weight on an empty accumulator would
        // make total 0 in combine and divide 0 by 0.
        if (MissingValue.isMissing(value1) || MissingValue.isMissing(value2) || !(weight > 0))
            return;
        // A single record is a group of weight `weight` whose means are the two values and whose
        // sums of squares are zero.
        combine(weight, value1, value2, 0, 0, 0);
    }

    /**
     * Pairwise merge: with d the difference of the means and f = w*wB/(w+wB), each sum gains the
     * other group's sum plus d*d*f. Example: w=1 and meanA=2, then a record of weight 1 with value
     * 4 gives total 2, dA 2, f 0.5, ssA 0+4*0.5=2 and meanA 2+2*1/2=3, matching the values 2 and
     * 4.
     */
    private void combine(double wB, double mA, double mB, double ssAB, double ssBB, double spB) {
        double total = w + wB;
        double dA = mA - meanA;
        double dB = mB - meanB;
        // f and the mean shifts read the old w, so w is assigned last. When w is 0, f is 0 and the
        // means move straight to the incoming group's means.
        double f = w * wB / total;
        ssA += ssAB + dA * dA * f;
        ssB += ssBB + dB * dB * f;
        sp += spB + dA * dB * f;
        meanA += dA * wB / total;
        meanB += dB * wB / total;
        w = total;
    }

    @Override
    public void merge(MRBivariateStatistics other) {
        if (other == null)
            return;
        // Throws ClassCastException if other is a different MRBivariateStatistics implementation.
        MRScaBivStat o = (MRScaBivStat) other;
        missTable.merge(o.missTable);
        // Empty partials are skipped, because combining one into an empty accumulator would divide
        // 0 by 0.
        if (o.w > 0)
            combine(o.w, o.meanA, o.meanB, o.ssA, o.ssB, o.sp);
    }

    @Override
    public void merge(List<? extends MRBivariateStatistics> otherList) {
        for (MRBivariateStatistics other : otherList)
            merge(other);
    }

    /**
     * Means, variances and covariance (weight - 1 denominators), Pearson's r with its t test
     * (n - 2 df) and the paired-samples t test of the mean difference (n - 1 df).
     */
    @Override
    public ScaBivStat getDerivedStatistics() {
        ScaBivStat result = new ScaBivStat();
        result.weight = w;
        result.missTable = MRCatBivStat.copyOf(missTable);
        if (w > 0) {
            result.firstMean = meanA;
            result.secondMean = meanB;
        }
        // The weight - 1 denominators need a total weight above 1; below that the variances and
        // tests keep the values a new ScaBivStat has.
        if (w > 1) {
            result.firstVariance = ssA / (w - 1);
            result.secondVariance = ssB / (w - 1);
            result.covariance = sp / (w - 1);
            if (ssA > 0 && ssB > 0) {
                // Both spreads must be non-zero. The ratio is clamped to [-1, 1] because rounding
                // can push it just past either bound.
                result.pearsonR = Math.max(-1.0, Math.min(1.0, sp / Math.sqrt(ssA * ssB)));
                result.fisherTransT = TestStatUtils.getCorrelationTTest(result.pearsonR, w);
            }
            // Var(A - B) = varA + varB - 2 cov. Example: meanA 5, meanB 3, varDiff 8 and w 8 give
            // a standard error of sqrt(8/8) = 1, so t = 2 with 7 df.
            double varDiff = (ssA + ssB - 2 * sp) / (w - 1);
            if (varDiff > 0)
                result.pairSamT = new TTest((meanA - meanB) / Math.sqrt(varDiff / w), w - 1);
        }
        return result;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The write order must match the read order in readObject.
        dataOutput.writeDouble(w);
        dataOutput.writeDouble(meanA);
        dataOutput.writeDouble(meanB);
        dataOutput.writeDouble(ssA);
        dataOutput.writeDouble(ssB);
        dataOutput.writeDouble(sp);
        ACSerializationUtils.writeObject(MissingCrossTable.class, missTable, dataOutput);
    }

    @Override
    public MRScaBivStat readObject(DataInput dataInput) throws IOException {
        w = dataInput.readDouble();
        meanA = dataInput.readDouble();
        meanB = dataInput.readDouble();
        ssA = dataInput.readDouble();
        ssB = dataInput.readDouble();
        sp = dataInput.readDouble();
        // A null table is replaced so that update and merge can call it without a check.
        missTable = ACSerializationUtils.readObject(MissingCrossTable.class, dataInput);
        if (missTable == null)
            missTable = new MissingCrossTable();
        return this;
    }

    @Override
    public int hashCode() {
        // Mixes each double's bit pattern as Double.hashCode does. This agrees with equals, which
        // compares with Double.compare.
        int result = missTable == null ? 0 : missTable.hashCode();
        for (double d : new double[] { w, meanA, meanB, ssA, ssB, sp }) {
            long t = Double.doubleToLongBits(d);
            result = 31 * result + (int) (t ^ (t >>> 32));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        MRScaBivStat o = (MRScaBivStat) obj;
        // Double.compare, unlike ==, treats NaN as equal to itself and 0.0 as different from -0.0,
        // in line with hashCode.
        return Double.compare(w, o.w) == 0 && Double.compare(meanA, o.meanA) == 0
                && Double.compare(meanB, o.meanB) == 0 && Double.compare(ssA, o.ssA) == 0
                && Double.compare(ssB, o.ssB) == 0 && Double.compare(sp, o.sp) == 0
                && (missTable == null ? o.missTable == null : missTable.equals(o.missTable));
    }

    @Override
    public String toString() {
        return "MRScaBivStat [w=" + w + ", meanA=" + meanA + ", meanB=" + meanB + ", ssA=" + ssA + ", ssB=" + ssB
                + ", sp=" + sp + ", missTable=" + missTable + "]";
    }
}
