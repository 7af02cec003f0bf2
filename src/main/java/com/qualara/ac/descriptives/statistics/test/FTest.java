/*
 * Holds an F statistic, its two degrees of freedom and the upper-tail p-value. The three-argument
 * constructor computes the p-value from the F distribution function. Subclasses such as
 * OneWayANOVAFTest set the protected fields themselves and call upperPValue. They also append
 * their own fields after this class's serialized form.
 */
package com.qualara.ac.descriptives.statistics.test;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * An F test result: the F statistic with df1 (numerator) and df2 (denominator) degrees of
 * freedom and the upper-tail significance P(F' &gt;= F).
 */
public class FTest implements ACSerializable, Cloneable {

    private static final long serialVersionUID = -2604406541254128702L;

    /**
     * Defaults are missing, so a test built with the no-argument constructor, or one a subclass
     * leaves unset, reports no result.
     */
    protected double fValue = MissingValue.getMissing();
    protected double df1 = MissingValue.getMissing();
    protected double df2 = MissingValue.getMissing();
    protected double pValue = MissingValue.getMissing();

    public FTest() {
    }

    public FTest(double fValue, double df1, double df2) {
        this.fValue = fValue;
        this.df1 = df1;
        this.df2 = df2;
        // Computed once here; the getters never recompute it.
        this.pValue = upperPValue(fValue, df1, df2);
    }

    /**
     * Upper-tail significance of F with (df1, df2) degrees of freedom.
     */
    public static double upperPValue(double f, double df1, double df2) {
        // Missing F, NaN degrees of freedom, or either df at or below zero gives a missing
        // p-value.
        if (MissingValue.isMissing(f) || Double.isNaN(df1) || Double.isNaN(df2) || df1 <= 0 || df2 <= 0)
            return MissingValue.getMissing();
        // An infinite F returns 0 directly, without calling the distribution function.
        if (Double.isInfinite(f))
            return 0.0;
        double cdf = DistributionFunctions.cdfF(f, df1, df2);
        // A missing cdf is passed through. Otherwise p = 1 - cdf, clamped at 0 so a cdf rounded
        // just above 1 cannot give a negative p. Example: a cdf of 0.95 gives 0.05.
        return MissingValue.isMissing(cdf) ? cdf : Math.max(0.0, 1.0 - cdf);
    }

    public double getFValue() {
        return fValue;
    }

    public double getDf1() {
        return df1;
    }

    public double getDf2() {
        return df2;
    }

    public double getpValue() {
        return pValue;
    }

    @Override
    public FTest clone() {
        try {
            // A shallow copy is complete because the fields are primitive doubles;
            // OneWayANOVAFTest casts this result to its own type.
            return (FTest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // These four doubles come first in the stream; OneWayANOVAFTest reads them through
        // super.readObject before its own two.
        dataOutput.writeDouble(fValue);
        dataOutput.writeDouble(df1);
        dataOutput.writeDouble(df2);
        dataOutput.writeDouble(pValue);
    }

    @Override
    public FTest readObject(DataInput dataInput) throws IOException {
        fValue = dataInput.readDouble();
        df1 = dataInput.readDouble();
        df2 = dataInput.readDouble();
        pValue = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        // Bit-pattern hash as in Double.hashCode, consistent with equals.
        int result = 1;
        for (double d : new double[] { fValue, df1, df2, pValue }) {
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
        FTest other = (FTest) obj;
        return Double.compare(fValue, other.fValue) == 0 && Double.compare(df1, other.df1) == 0
                && Double.compare(df2, other.df2) == 0 && Double.compare(pValue, other.pValue) == 0;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses print their own name.
        return getClass().getSimpleName() + " [fValue=" + fValue + ", df1=" + df1 + ", df2=" + df2 + ", pValue="
                + pValue + "]";
    }
}
