/*
 * Holds the finished statistics of a categorical pair; it computes nothing itself.
 * getMirroredObject builds the same statistics for the reversed pair by transposing both tables
 * and sharing the symmetric parts. writeObject and readObject move the four fields in one fixed
 * order that both must keep. equals compares all four fields, and hashCode uses every field except
 * the test.
 */
package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.descriptives.base.Mirrorable;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Statistics of an ordered pair of categorical fields (first, second): their cross table (first
 * field's categories as rows), the missing-value cross table, Pearson's chi-square test of
 * independence and Cramer's V.
 */
public class CatBivStat implements ACSerializable, Mirrorable {

    private static final long serialVersionUID = -4779140587740716361L;

    protected Crosstabulation crossTable = null;
    protected MissingCrossTable missTable = null;
    protected ChiSquareTest pearsonChiTest = null;
    /**
     * Starts as the MissingValue marker, so an unset Cramer's V is distinguishable from a computed
     * one.
     */
    protected double cramerV = MissingValue.getMissing();

    public Crosstabulation getCrossTable() {
        return crossTable;
    }

    public MissingCrossTable getMissTable() {
        return missTable;
    }

    public ChiSquareTest getPearsonChiTest() {
        return pearsonChiTest;
    }

    public double getCramerV() {
        return cramerV;
    }

    /**
     * The statistics of the pair (second, first): the tables are transposed, the test and
     * Cramer's V are symmetric.
     */
    @Override
    public CatBivStat getMirroredObject() {
        // Each table is transposed through its own getMirroredObject; a null table stays null in
        // the mirror.
        CatBivStat result = new CatBivStat();
        result.crossTable = crossTable == null ? null : crossTable.getMirroredObject();
        result.missTable = missTable == null ? null : missTable.getMirroredObject();
        // The same test instance is shared with the mirror, not copied, because the test does not
        // depend on field order.
        result.pearsonChiTest = pearsonChiTest;
        result.cramerV = cramerV;
        return result;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Field order here must match readObject exactly; reordering either side misreads every
        // later field.
        ACSerializationUtils.writeObject(Crosstabulation.class, crossTable, dataOutput);
        ACSerializationUtils.writeObject(MissingCrossTable.class, missTable, dataOutput);
        ACSerializationUtils.writeObject(ChiSquareTest.class, pearsonChiTest, dataOutput);
        dataOutput.writeDouble(cramerV);
    }

    @Override
    public CatBivStat readObject(DataInput dataInput) throws IOException {
        // Reads back in the order writeObject wrote and overwrites this instance, which it returns
        // for chaining.
        crossTable = ACSerializationUtils.readObject(Crosstabulation.class, dataInput);
        missTable = ACSerializationUtils.readObject(MissingCrossTable.class, dataInput);
        pearsonChiTest = ACSerializationUtils.readObject(ChiSquareTest.class, dataInput);
        cramerV = dataInput.readDouble();
        return this;
    }

    @Override
    public int hashCode() {
        // Leaving pearsonChiTest out of the hash is allowed: objects that are equal still hash
        // alike, because equals checks every field the hash uses.
        long t = Double.doubleToLongBits(cramerV);
        return 31 * (31 * (crossTable == null ? 0 : crossTable.hashCode()) + (missTable == null ? 0 : missTable.hashCode()))
                + (int) (t ^ (t >>> 32));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof CatBivStat))
            return false;
        CatBivStat o = (CatBivStat) obj;
        // Double.compare treats two NaN values as equal, unlike ==, so two instances with the same
        // NaN value of Cramer's V can still be equal.
        return Double.compare(cramerV, o.cramerV) == 0
                && (crossTable == null ? o.crossTable == null : crossTable.equals(o.crossTable))
                && (missTable == null ? o.missTable == null : missTable.equals(o.missTable))
                && (pearsonChiTest == null ? o.pearsonChiTest == null : pearsonChiTest.equals(o.pearsonChiTest));
    }

    @Override
    public String toString() {
        return "CatBivStat [crossTable=" + crossTable + ", missTable=" + missTable + ", pearsonChiTest="
                + pearsonChiTest + ", cramerV=" + cramerV + "]";
    }
}
