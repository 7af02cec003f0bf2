/*
 * Holds one t test result: the constructor takes the statistic and df and computes the
 * significance once through twoSidedPValue. Within this class, only readObject changes the fields
 * afterwards, and it restores all three values as written, including the stored significance.
 * equals compares the three doubles bit for bit, and hashCode hashes them the same way.
 */
package com.qualara.ac.descriptives.statistics.test;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A t test result: the t statistic, its degrees of freedom and the two-sided significance
 * P(|T| &gt;= |t|). A missing statistic or a non-positive df gives a missing significance.
 */
public class TTest implements ACSerializable, Cloneable {

    private static final long serialVersionUID = 4419204781023771254L;

    protected double tValue = MissingValue.getMissing();
    protected double df = MissingValue.getMissing();
    protected double pValue = MissingValue.getMissing();

    public TTest() {
    }

    public TTest(double tValue, double df) {
        this.tValue = tValue;
        this.df = df;
        this.pValue = twoSidedPValue(tValue, df);
    }

    /**
     * Two-sided significance of t with df degrees of freedom.
     */
    public static double twoSidedPValue(double t, double df) {
        if (MissingValue.isMissing(t) || MissingValue.isMissing(df) || df <= 0)
            return MissingValue.getMissing();
        // An infinite t, as getCorrelationTTest produces for |r| = 1, leaves no tail weight, so 0
        // is returned without calling the distribution function.
        if (Double.isInfinite(t))
            return 0.0;
        // The t distribution is symmetric, so the lower tail at -|t| equals either single tail: t
        // = 2 and t = -2 both evaluate cdfT(-2, df), and a lower tail of 0.03 gives 0.06. At t = 0
        // the tail is 0.5 and the result is 1; min keeps rounding from pushing it above 1, and a
        // missing tail is passed on unchanged.
        double lower = DistributionFunctions.cdfT(-Math.abs(t), df);
        return MissingValue.isMissing(lower) ? lower : Math.min(1.0, 2.0 * lower);
    }

    public double getTValue() {
        return tValue;
    }

    public double getDf() {
        return df;
    }

    public double getpValue() {
        return pValue;
    }

    @Override
    public TTest clone() {
        try {
            return (TTest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeDouble(tValue);
        dataOutput.writeDouble(df);
        dataOutput.writeDouble(pValue);
    }

    @Override
    public TTest readObject(DataInput dataInput) throws IOException {
        tValue = dataInput.readDouble();
        df = dataInput.readDouble();
        pValue = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        long a = Double.doubleToLongBits(tValue), b = Double.doubleToLongBits(df), c = Double.doubleToLongBits(pValue);
        return (int) (a ^ (a >>> 32)) * 961 + (int) (b ^ (b >>> 32)) * 31 + (int) (c ^ (c >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TTest other = (TTest) obj;
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, in line with
        // the bit patterns that hashCode uses.
        return Double.compare(tValue, other.tValue) == 0 && Double.compare(df, other.df) == 0
                && Double.compare(pValue, other.pValue) == 0;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [tValue=" + tValue + ", df=" + df + ", pValue=" + pValue + "]";
    }
}
