/*
 * Accumulates weighted moments of one continuous field across map and reduce steps and turns them
 * into the summary held by ScaUniStat. update treats each value as a group of one with zero
 * deviation sums and passes it to combine. merge passes another accumulator's sums through the
 * same combine, then joins min, max and the reciprocal tallies. upateByRemoveValue runs the
 * single-value combine backwards to take a value out again. getDerivedStatistics reads the sums
 * only at the end, and writeObject and readObject carry all nine fields between steps in one fixed
 * order.
 */
package com.qualara.ac.descriptives.statistics.univariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.descriptives.statistics.MRUnivariateStatistics;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Map-reduce accumulator of the summary statistics of a continuous field (ScaUniStat): total
 * weight, weighted mean and the weighted sums of the 2nd, 3rd and 4th powers of the deviations
 * from the mean, minimum, maximum and the weighted sum of reciprocals. Values are added one at a
 * time (update) and partial results combined with the pairwise formulas of Chan and Pebay, so the
 * merged result equals the result of one pass over all values, whatever the split.
 */
public class MRScaUniStat implements MRUnivariateStatistics, ACSerializable, Cloneable {

    private static final long serialVersionUID = 7263924917307557740L;

    /**
     * m2 to m4 are sums of deviations about the current mean, not raw power sums, so combine must
     * shift them by the gap between two means whenever groups meet.
     */
    double weight = 0.0;
    double mean = 0.0;
    double m2 = 0.0;
    double m3 = 0.0;
    double m4 = 0.0;
    /**
     * Both bounds start at the opposite infinities so the first value replaces them.
     * getDerivedStatistics reports a bound that is still infinite as missing.
     */
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    /** weighted sum of 1 / value */
    double sumReciprocal = 0.0;
    /** weight of values that are zero or negative (no harmonic mean while it is positive) */
    double nonPositiveWeight = 0.0;

    public MRScaUniStat() {
    }

    @Override
    public void update(double value, double w) {
        // !(w > 0) also rejects a NaN weight, because every comparison with NaN is false.
        if (MissingValue.isMissing(value) || !(w > 0))
            return;
        // A single value is a group whose mean is the value itself and whose deviation sums are
        // all zero.
        combine(w, value, 0, 0, 0);
        if (value < min)
            min = value;
        if (value > max)
            max = value;
        // Zero and negative values add nothing to the reciprocal sum. Their weight is tallied
        // instead, so the harmonic mean can be withheld.
        if (value > 0)
            sumReciprocal += w / value;
        else
            nonPositiveWeight += w;
    }

    /**
     * Adds a group of weight wB, mean meanB and deviation power sums m2B..m4B.
     */
    private void combine(double wB, double meanB, double m2B, double m3B, double m4B) {
        double wA = weight;
        double w = wA + wB;
        // When both groups have zero weight nothing changes, and the divisions by w below never
        // see zero.
        if (!(w > 0))
            return;
        double delta = meanB - mean;
        double d2 = delta * delta;
        // Example: A has values 0 and 2 (weight 2, mean 1, m2 2) and B is the value 4 (weight 1).
        // Then delta is 3 and the mean becomes 1 + 3/3 = 2. m2 becomes 2 + 9·2·1/3 = 8, which
        // equals the squared deviations 4 + 0 + 4 of 0, 2, 4 from 2.
        double newMean = mean + delta * wB / w;
        double newM2 = m2 + m2B + d2 * wA * wB / w;
        double newM3 = m3 + m3B + d2 * delta * wA * wB * (wA - wB) / (w * w) + 3.0 * delta * (wA * m2B - wB * m2) / w;
        double newM4 = m4 + m4B + d2 * d2 * wA * wB * (wA * wA - wA * wB + wB * wB) / (w * w * w)
                + 6.0 * d2 * (wA * wA * m2B + wB * wB * m2) / (w * w) + 4.0 * delta * (wA * m3B - wB * m3) / w;
        // The fields are written only after all four new sums exist, because newM3 and newM4 are
        // built from the old m2 and m3.
        weight = w;
        mean = newMean;
        m2 = newM2;
        m3 = newM3;
        m4 = newM4;
    }

    /**
     * Takes weight w of the value out again, as if it had never been added (used to drop the
     * zeros of a zero-inflated field). The minimum and maximum are not changed; setMin corrects
     * the minimum when needed.
     */
    public void upateByRemoveValue(double value, double w) {
        if (MissingValue.isMissing(value) || !(w > 0))
            return;
        double total = weight;
        double wA = total - w;
        // When removal leaves about no weight, every sum is reset rather than dividing by a
        // near-zero wA. The min and max are kept.
        if (wA <= 1e-12) {
            weight = 0;
            mean = 0;
            m2 = m3 = m4 = 0;
            sumReciprocal = 0;
            nonPositiveWeight = 0;
            return;
        }
        // Recovers the mean of what remains from the weighted total. Example: values 0, 2, 4 (mean
        // 2, weight 3) with 4 removed give (6 − 4)/2 = 1.
        double meanA = (total * mean - w * value) / wA;
        double delta = value - meanA;
        double d2 = delta * delta;
        // Solves combine's formulas for group A, with B the removed value and zero deviation sums.
        // In the example, 8 − 9·2·1/3 = 2. The m3 and m4 steps use m2A and m3A because combine
        // used A's own sums there.
        double m2A = m2 - d2 * wA * w / total;
        double m3A = m3 - d2 * delta * wA * w * (wA - w) / (total * total) + 3.0 * delta * w * m2A / total;
        double m4A = m4 - d2 * d2 * wA * w * (wA * wA - wA * w + w * w) / (total * total * total)
                - 6.0 * d2 * w * w * m2A / (total * total) + 4.0 * delta * w * m3A / total;
        weight = wA;
        mean = meanA;
        // Rounding in the subtraction can leave a non-negative sum slightly below zero, so m2 and
        // m4 are clamped. m3 may be negative and is not clamped.
        m2 = Math.max(0.0, m2A);
        m3 = m3A;
        m4 = Math.max(0.0, m4A);
        if (value > 0)
            sumReciprocal -= w / value;
        else
            nonPositiveWeight = Math.max(0.0, nonPositiveWeight - w);
    }

    public void merge(MRScaUniStat other) {
        // A null or weightless partner leaves this accumulator unchanged.
        if (other == null || !(other.weight > 0))
            return;
        combine(other.weight, other.mean, other.m2, other.m3, other.m4);
        if (other.min < min)
            min = other.min;
        if (other.max > max)
            max = other.max;
        sumReciprocal += other.sumReciprocal;
        nonPositiveWeight += other.nonPositiveWeight;
    }

    @Override
    public void merge(MRUnivariateStatistics result) {
        // Passing any other MRUnivariateStatistics type throws ClassCastException here.
        merge((MRScaUniStat) result);
    }

    @Override
    public void merge(List<? extends MRUnivariateStatistics> mapResults) {
        for (MRUnivariateStatistics stat : mapResults)
            merge(stat);
    }

    public void setMin(double min) {
        this.min = min;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public double getWeight() {
        return weight;
    }

    public double getMean() {
        // Missing, not 0, when nothing has been added.
        return weight > 0 ? mean : MissingValue.getMissing();
    }

    @Override
    public ScaUniStat getDerivedStatistics() {
        ScaUniStat stat = new ScaUniStat();
        double w = weight;
        stat.weight = w;
        // With no weight only the weight is set, and every other ScaUniStat field keeps its
        // default.
        if (!(w > 0))
            return stat;
        stat.mean = mean;
        stat.min = Double.isInfinite(min) ? MissingValue.getMissing() : min;
        stat.max = Double.isInfinite(max) ? MissingValue.getMissing() : max;
        stat.range = MissingValue.isMissing(stat.min) || MissingValue.isMissing(stat.max) ? MissingValue.getMissing()
                : stat.max - stat.min;
        // Example: values 1 and 2 with weight 1 give a sumReciprocal of 1.5 and a harmonic mean of
        // 2/1.5 ≈ 1.333.
        if (nonPositiveWeight <= 1e-12 && sumReciprocal > 0)
            stat.harmonicMean = w / sumReciprocal;
        // Weights act as frequencies: the sample variance divides m2 by w − 1, so it needs w > 1.
        if (w > 1) {
            stat.variance = m2 / (w - 1);
            stat.stdDev = Math.sqrt(stat.variance);
            stat.stdErrMean = stat.stdDev / Math.sqrt(w);
            if (mean != 0)
                stat.coefVariance = stat.stdDev / mean;
        }
        if (w > 2) {
            // Squared standard error of skewness with n = w. Example: w = 10 gives 540/1144 ≈
            // 0.472, so the standard error is about 0.687.
            double se2 = 6.0 * w * (w - 1) / ((w - 2) * (w + 1) * (w + 3));
            stat.stdErrSkew = Math.sqrt(se2);
            if (stat.variance > 0)
                stat.skewness = w * m3 / ((w - 1) * (w - 2) * Math.pow(stat.stdDev, 3));
            if (w > 3) {
                stat.stdErrKurt = Math.sqrt(4.0 * (w * w - 1) * se2 / ((w - 3) * (w + 5)));
                if (stat.variance > 0)
                    stat.kurtosis = (w * (w + 1) * m4 - 3.0 * m2 * m2 * (w - 1))
                            / ((w - 1) * (w - 2) * (w - 3) * stat.variance * stat.variance);
            }
        }
        // Called at any weight; it returns null when the weight or the variation is too small.
        stat.dAgostinoK2 = dAgostinoK2(w, m2, m3, m4);
        return stat;
    }

    /**
     * D'Agostino's K^2 omnibus test of normality: the squared normal scores of the sample
     * skewness (D'Agostino 1970) and kurtosis (Anscombe and Glynn 1983) added, chi-square with 2
     * degrees of freedom. It needs a weight of at least 8 and variation; otherwise null.
     */
    static ChiSquareTest dAgostinoK2(double n, double m2, double m3, double m4) {
        if (n < 8 || !(m2 > 0))
            return null;
        // Population moments: g1 is the skewness √b1 and b2 is the kurtosis without the excess
        // adjustment.
        double mm2 = m2 / n, mm3 = m3 / n, mm4 = m4 / n;
        double g1 = mm3 / Math.pow(mm2, 1.5);
        double b2 = mm4 / (mm2 * mm2);

        double y = g1 * Math.sqrt((n + 1) * (n + 3) / (6.0 * (n - 2)));
        double beta2 = 3.0 * (n * n + 27 * n - 70) * (n + 1) * (n + 3) / ((n - 2) * (n + 5) * (n + 7) * (n + 9));
        double w2 = -1 + Math.sqrt(2 * (beta2 - 1));
        double delta = 1 / Math.sqrt(0.5 * Math.log(w2));
        double alpha = Math.sqrt(2 / (w2 - 1));
        double ya = y / alpha;
        // ln(ya + √(ya²+1)) is the inverse hyperbolic sine, which maps the scaled skewness to the
        // normal score z1.
        double z1 = delta * Math.log(ya + Math.sqrt(ya * ya + 1));

        // e and var are the mean and variance of b2 under normality, so x is b2 standardized.
        double e = 3.0 * (n - 1) / (n + 1);
        double var = 24.0 * n * (n - 2) * (n - 3) / ((n + 1) * (n + 1) * (n + 3) * (n + 5));
        double x = (b2 - e) / Math.sqrt(var);
        double sqrtBeta1 = 6.0 * (n * n - 5 * n + 2) / ((n + 7) * (n + 9))
                * Math.sqrt(6.0 * (n + 3) * (n + 5) / (n * (n - 2) * (n - 3)));
        double a = 6 + 8 / sqrtBeta1 * (2 / sqrtBeta1 + Math.sqrt(1 + 4 / (sqrtBeta1 * sqrtBeta1)));
        double term1 = 1 - 2 / (9 * a);
        double denom = 1 + x * Math.sqrt(2 / (a - 4));
        double term2 = Math.cbrt((1 - 2 / a) / denom);
        double z2 = (term1 - term2) / Math.sqrt(2 / (9 * a));

        double k2 = z1 * z1 + z2 * z2;
        // If any step gave NaN, the test is reported as unavailable rather than as a NaN
        // statistic.
        if (Double.isNaN(k2))
            return null;
        return new ChiSquareTest(k2, 2);
    }

    @Override
    public MRScaUniStat clone() {
        try {
            // All fields are primitive doubles, so the shallow copy shares no state with the
            // original.
            return (MRScaUniStat) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // readObject reads these nine doubles in exactly this order.
        dataOutput.writeDouble(weight);
        dataOutput.writeDouble(mean);
        dataOutput.writeDouble(m2);
        dataOutput.writeDouble(m3);
        dataOutput.writeDouble(m4);
        dataOutput.writeDouble(min);
        dataOutput.writeDouble(max);
        dataOutput.writeDouble(sumReciprocal);
        dataOutput.writeDouble(nonPositiveWeight);
    }

    @Override
    public MRScaUniStat readObject(DataInput dataInput) throws IOException {
        weight = dataInput.readDouble();
        mean = dataInput.readDouble();
        m2 = dataInput.readDouble();
        m3 = dataInput.readDouble();
        m4 = dataInput.readDouble();
        min = dataInput.readDouble();
        max = dataInput.readDouble();
        sumReciprocal = dataInput.readDouble();
        nonPositiveWeight = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        int result = 1;
        for (double d : new double[] { weight, mean, m2, m3, m4, min, max, sumReciprocal, nonPositiveWeight }) {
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
        MRScaUniStat o = (MRScaUniStat) obj;
        // Double.compare counts NaN as equal to NaN and tells 0.0 from -0.0, unlike ==.
        return Double.compare(weight, o.weight) == 0 && Double.compare(mean, o.mean) == 0
                && Double.compare(m2, o.m2) == 0 && Double.compare(m3, o.m3) == 0 && Double.compare(m4, o.m4) == 0
                && Double.compare(min, o.min) == 0 && Double.compare(max, o.max) == 0
                && Double.compare(sumReciprocal, o.sumReciprocal) == 0
                && Double.compare(nonPositiveWeight, o.nonPositiveWeight) == 0;
    }

    @Override
    public String toString() {
        return "MRScaUniStat [weight=" + weight + ", mean=" + mean + ", m2=" + m2 + ", m3=" + m3 + ", m4=" + m4
                + ", min=" + min + ", max=" + max + "]";
    }
}
