/*
 * Accumulates the weighted means, variances and covariance of an input and a target field one
 * record at a time. It also pools partial results from several mappers and turns the result into
 * an absolute Pearson correlation with a t-test p-value. update and merge keep the variances in
 * sample form: the running sum of squares is recovered as (weight - 1) times the stored value
 * before new data is folded in, then divided back afterwards. writeObject and readObject share one
 * fixed order of seven doubles, and the merge counter is not among them.
 */
package com.qualara.ac.sdp.stat.corr;

import com.qualara.ac.sdp.stat.InputUniStatDeriver;
import com.qualara.ac.sdp.stat.SDPBivStat;
import com.qualara.ac.sdp.stat.UniStat;
import com.qualara.ac.sdp.stat.core.VarianceStat;
import com.qualara.ac.sdp.stat.uni.DataQualityResults;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Statistics of two continuous fields over the records where both are valid: weight, the two
 * means, the two sample variances and the sample covariance (all with weight - 1 in the
 * denominator, like {@link VarianceStat}). The correlation is |Pearson r|; its p-value is the
 * two-sided t test of r = 0 with weight - 2 degrees of freedom.
 */
public class ConConBivStat implements SDPBivStat, InputUniStatDeriver {

    private static final long serialVersionUID = -1848364018226441223L;

    /** weight of all records seen, missing pairs included */
    protected double totalCount;
    /** weight of the valid pairs */
    protected double weight;
    protected double firstMean;
    protected double firstVariance;
    protected double secondMean;
    protected double secondVariance;
    protected double covariance;

    /**
     * Counts the merge calls on this instance only. It is neither written nor read, and it plays
     * no part in equals or hashCode.
     */
    protected transient int numOfMerged = 0;

    public ConConBivStat() {
    }

    /**
     * Adds one record. Weights below 1 are dropped, as in the other pair statistics; a pair with a
     * missing value only counts in the total weight.
     */
    @Override
    public void update(double inVal, double tagVal, double frqWgt) {
        if (frqWgt < 1) {
            return;
        }
        totalCount += frqWgt;
        if (MissingValue.isMissing(inVal) || MissingValue.isMissing(tagVal)) {
            return;
        }
        double prvWgt = weight;
        weight += frqWgt;
        double d1 = inVal - firstMean;
        double d2 = tagVal - secondMean;
        // After a single pair of weight 1 there is no spread yet, so the variances stay 0 and only
        // the means move. Example with input values 2 then 4, each of weight 1: prvWgt is 1,
        // weight 2, f 0.5 and d1 2, so firstVariance becomes 0.5 * 4 / 1 = 2, the sample variance
        // of 2 and 4.
        if (weight > 1) {
            // running sums of squares and cross products, in the weight - 1 form
            double f = frqWgt * prvWgt / weight;
            // The prvWgt - 1 > 0 guard counts the old sum of squares as 0 while less than two
            // units of weight have been seen.
            firstVariance = ((prvWgt - 1 > 0 ? (prvWgt - 1) * firstVariance : 0) + f * d1 * d1) / (weight - 1);
            secondVariance = ((prvWgt - 1 > 0 ? (prvWgt - 1) * secondVariance : 0) + f * d2 * d2) / (weight - 1);
            covariance = ((prvWgt - 1 > 0 ? (prvWgt - 1) * covariance : 0) + f * d1 * d2) / (weight - 1);
        }
        // The means move only after d1 and d2 were used above, because the sums need the distances
        // to the old means.
        firstMean += frqWgt * d1 / weight;
        secondMean += frqWgt * d2 / weight;
    }

    /**
     * Pools the statistics of another part of the data (Chan et al.).
     */
    @Override
    public void merge(SDPBivStat other) {
        // The cast throws a ClassCastException if other is a different pair statistic.
        ConConBivStat o = (ConConBivStat) other;
        // The total weight adds up even when the other part has no valid pairs, so the records
        // with missing values from every mapper still count.
        totalCount += o.totalCount;
        numOfMerged++;
        if (o.weight <= 0) {
            return;
        }
        // An empty receiver takes over the other part's moments unchanged.
        if (weight <= 0) {
            weight = o.weight;
            firstMean = o.firstMean;
            secondMean = o.secondMean;
            firstVariance = o.firstVariance;
            secondVariance = o.secondVariance;
            covariance = o.covariance;
            return;
        }
        double w = weight + o.weight;
        double d1 = o.firstMean - firstMean;
        double d2 = o.secondMean - secondMean;
        // f * d * d is the extra spread caused by the gap between the two means. For example,
        // parts of weight 2 and 2 with means 1 and 3 give f = 1 and add 4 to the sum of squares.
        double f = weight * o.weight / w;
        double ss1 = ss(weight, firstVariance) + ss(o.weight, o.firstVariance) + f * d1 * d1;
        double ss2 = ss(weight, secondVariance) + ss(o.weight, o.secondVariance) + f * d2 * d2;
        double sp = ss(weight, covariance) + ss(o.weight, o.covariance) + f * d1 * d2;
        firstMean += d1 * o.weight / w;
        secondMean += d2 * o.weight / w;
        weight = w;
        // A pooled weight of at most 1 leaves no degrees of freedom, so the variances and the
        // covariance are reset to 0.
        if (w > 1) {
            firstVariance = ss1 / (w - 1);
            secondVariance = ss2 / (w - 1);
            covariance = sp / (w - 1);
        } else {
            firstVariance = 0;
            secondVariance = 0;
            covariance = 0;
        }
    }

    /**
     * Turns a stored sample variance back into a sum of squares, giving 0 for weights up to 1.
     */
    private static double ss(double w, double v) {
        return w > 1 ? (w - 1) * v : 0;
    }

    public int getNMerged() {
        return numOfMerged;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(totalCount);
        dataOutput.writeDouble(weight);
        dataOutput.writeDouble(firstMean);
        dataOutput.writeDouble(firstVariance);
        dataOutput.writeDouble(secondMean);
        dataOutput.writeDouble(secondVariance);
        dataOutput.writeDouble(covariance);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        totalCount = dataInput.readDouble();
        weight = dataInput.readDouble();
        firstMean = dataInput.readDouble();
        firstVariance = dataInput.readDouble();
        secondMean = dataInput.readDouble();
        secondVariance = dataInput.readDouble();
        covariance = dataInput.readDouble();
        return this;
    }

    /**
     * The signed Pearson correlation, missing when there are fewer than 2 valid pairs or one field
     * is constant.
     */
    public double getPearsonCorrelation() {
        // With less than about 2 units of weight, or a near-zero variance, the ratio would be
        // undefined or dominated by rounding.
        if (weight - 1 < 1e-14 || firstVariance < 1e-14 || secondVariance < 1e-14) {
            return MissingValue.getMissing();
        }
        double r = covariance / Math.sqrt(firstVariance * secondVariance);
        // Clamped because rounding can push the ratio slightly past 1 in magnitude.
        return Math.max(-1.0, Math.min(1.0, r));
    }

    @Override
    public CorrStat getCorrStat() {
        double r = getPearsonCorrelation();
        if (MissingValue.isMissing(r)) {
            return new CorrStat(CorrStat.CorrType.CONT_CONT, MissingValue.getMissing(), MissingValue.getMissing());
        }
        // The two means use up two degrees of freedom. With a weight of 2 the correlation is still
        // returned, but the p-value stays missing.
        double df = weight - 2;
        double pValue = MissingValue.getMissing();
        if (df > 0) {
            // A near-perfect correlation would make t infinite, so the p-value is set to 0
            // directly. Example: r = 0.6 with weight 11 gives df 9 and t = 0.6 * sqrt(9 / 0.64) =
            // 2.25.
            if (1 - r * r < 1e-14) {
                pValue = 0;
            } else {
                double t = Math.abs(r) * Math.sqrt(df / (1 - r * r));
                double cdf = DistributionFunctions.cdfT(t, df);
                if (!MissingValue.isMissing(cdf)) {
                    pValue = 2 * (1 - cdf);
                }
            }
        }
        return new CorrStat(CorrStat.CorrType.CONT_CONT, Math.abs(r), pValue);
    }

    @Override
    public double getTotalCount() {
        return totalCount;
    }

    @Override
    public double getValidCount() {
        return weight;
    }

    public double getWeight() {
        return weight;
    }

    public double getFirstMean() {
        return weight > 0 ? firstMean : MissingValue.getMissing();
    }

    public double getSecondMean() {
        return weight > 0 ? secondMean : MissingValue.getMissing();
    }

    public double getFirstVariance() {
        return weight > 1 ? firstVariance : MissingValue.getMissing();
    }

    public double getSecondVariance() {
        return weight > 1 ? secondVariance : MissingValue.getMissing();
    }

    public double getCovariance() {
        return weight > 1 ? covariance : MissingValue.getMissing();
    }

    /**
     * The statistics of the input (first) field over the valid pairs.
     */
    @Override
    public UniStat deriveUniStat() {
        // For a weight up to 1 the variance is given as 0, not as missing as getFirstVariance
        // would give.
        return new VarianceStat(weight, firstMean, weight > 1 ? firstVariance : 0);
    }

    @Override
    public DataQualityResults getDataQualityInfo() {
        // The variance here comes from getFirstVariance, so it is missing for a weight up to 1.
        return new DataQualityResults(getValidCount(), getTotalCount(), getFirstVariance());
    }

    /**
     * Evaluates to 73 bytes.
     */
    public static int getByteLength() {
        // seven doubles and a little overhead, as the other pair statistics estimate it
        return 17 + 7 * 8;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the seven serialized doubles in write order, the same fields equals compares,
        // so equal objects hash alike.
        for (double d : new double[] { totalCount, weight, firstMean, firstVariance, secondMean, secondVariance, covariance }) {
            long temp = Double.doubleToLongBits(d);
            result = prime * result + (int) (temp ^ (temp >>> 32));
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        ConConBivStat o = (ConConBivStat) obj;
        return Double.compare(totalCount, o.totalCount) == 0 && Double.compare(weight, o.weight) == 0
                && Double.compare(firstMean, o.firstMean) == 0 && Double.compare(firstVariance, o.firstVariance) == 0
                && Double.compare(secondMean, o.secondMean) == 0 && Double.compare(secondVariance, o.secondVariance) == 0
                && Double.compare(covariance, o.covariance) == 0;
    }

    @Override
    public String toString() {
        return "ConConBivStat [totalCount=" + totalCount + ", weight=" + weight + ", firstMean=" + firstMean
                + ", firstVariance=" + firstVariance + ", secondMean=" + secondMean + ", secondVariance="
                + secondVariance + ", covariance=" + covariance + "]";
    }
}
