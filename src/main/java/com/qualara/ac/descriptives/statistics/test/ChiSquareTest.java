/*
 * Holds a chi-square statistic, its degrees of freedom and the upper-tail p-value. The p-value is
 * computed once in the two-argument constructor through the regularized upper incomplete gamma
 * function. clone, serialization, hashCode and equals all work on the same three doubles, in the
 * same order.
 */
package com.qualara.ac.descriptives.statistics.test;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.DistributionFunctions;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A chi-square test result: the statistic, its degrees of freedom and the upper-tail
 * significance P(X &gt;= chi-square).
 */
public class ChiSquareTest implements ACSerializable, Cloneable {

    private static final long serialVersionUID = 2268346094658120935L;

    /**
     * Defaults are missing, so a test built with the no-argument constructor reports no result.
     */
    protected double chiSquare = MissingValue.getMissing();
    protected double df = MissingValue.getMissing();
    protected double pValue = MissingValue.getMissing();

    public ChiSquareTest() {
    }

    public ChiSquareTest(double chiSquare, double df) {
        this.chiSquare = chiSquare;
        this.df = df;
        // The p-value is fixed here from the two arguments; the getters never recompute it.
        this.pValue = upperPValue(chiSquare, df);
    }

    /**
     * Upper-tail significance of a chi-square value with df degrees of freedom.
     */
    public static double upperPValue(double chiSquare, double df) {
        // Missing input, or df of zero or less, gives a missing p-value.
        if (MissingValue.isMissing(chiSquare) || MissingValue.isMissing(df) || df <= 0)
            return MissingValue.getMissing();
        // The whole distribution lies at or above a non-positive value, so p is 1.
        if (chiSquare <= 0)
            return 1.0;
        // An infinite statistic returns 0 directly, without calling the gamma function.
        if (Double.isInfinite(chiSquare))
            return 0.0;
        // P(X >= x) for chi-square with df degrees of freedom equals Q(df/2, x/2). Example: df 2
        // and chi-square 2 give Q(1, 1) = e^-1, about 0.368.
        return org.apache.commons.math3.special.Gamma.regularizedGammaQ(df / 2.0, chiSquare / 2.0);
    }

    public double getChiSquare() {
        return chiSquare;
    }

    public double getDf() {
        return df;
    }

    public double getpValue() {
        return pValue;
    }

    @Override
    public ChiSquareTest clone() {
        try {
            // A shallow copy is complete because every field is a primitive double.
            return (ChiSquareTest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Same order as readObject.
        dataOutput.writeDouble(chiSquare);
        dataOutput.writeDouble(df);
        dataOutput.writeDouble(pValue);
    }

    @Override
    public ChiSquareTest readObject(DataInput dataInput) throws IOException {
        chiSquare = dataInput.readDouble();
        df = dataInput.readDouble();
        pValue = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        // Bit-pattern hash as in Double.hashCode, consistent with the Double.compare checks in
        // equals.
        int result = 1;
        for (double d : new double[] { chiSquare, df, pValue }) {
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
        ChiSquareTest other = (ChiSquareTest) obj;
        return Double.compare(chiSquare, other.chiSquare) == 0 && Double.compare(df, other.df) == 0
                && Double.compare(pValue, other.pValue) == 0;
    }

    @Override
    public String toString() {
        return "ChiSquareTest [chiSquare=" + chiSquare + ", df=" + df + ", pValue=" + pValue + "]";
    }
}
