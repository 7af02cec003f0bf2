package com.qualara.ac.descriptives.statistics.bivariate;

import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.descriptives.statistics.MRBivariateStatistics;
import com.qualara.ac.descriptives.statistics.test.TestStatUtils;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * Map-reduce accumulator of CatBivStat: the cross table of the category codes of two categorical
 * fields (records with both values valid) and the missing-value cross table (all records).
 */
public class MRCatBivStat extends CatBivStat implements MRBivariateStatistics {

    private static final long serialVersionUID = 2930150391232590811L;

    public MRCatBivStat() {
        crossTable = new Crosstabulation();
        missTable = new MissingCrossTable();
    }

    /**
     * A table sized for the categories the two fields' encoders know.
     */
    public MRCatBivStat(Variable varA, Variable varB) {
        crossTable = new Crosstabulation(numOfCategories(varA), numOfCategories(varB));
        missTable = new MissingCrossTable();
    }

    private static int numOfCategories(Variable var) {
        return var == null || var.getEncoder() == null ? 0 : Math.max(0, var.getEncoder().getNumOfCategories());
    }

    /**
     * The serialized size of the statistics of a pair with the given numbers of categories, to
     * plan how many pairs one job may compute.
     */
    public static int getByteLength(int numRowCats, int numColCats) {
        return 8 * (numRowCats * numColCats + 4) + 64;
    }

    @Override
    public void update(double value1, double value2, double weight) {
        missTable.update(value1, value2, weight);
        if (!MissingValue.isMissing(value1) && !MissingValue.isMissing(value2) && value1 >= 0 && value2 >= 0)
            crossTable.add((int) value1, (int) value2, weight);
    }

    @Override
    public void merge(MRBivariateStatistics other) {
        if (other == null)
            return;
        MRCatBivStat stat = (MRCatBivStat) other;
        crossTable.merge(stat.crossTable);
        missTable.merge(stat.missTable);
    }

    @Override
    public void merge(List<? extends MRBivariateStatistics> otherList) {
        for (MRBivariateStatistics other : otherList)
            merge(other);
    }

    /**
     * Pearson's chi-square over the categories with weight, and Cramer's V =
     * sqrt(chi-square / (N (min(r, c) - 1))).
     */
    @Override
    public CatBivStat getDerivedStatistics() {
        CatBivStat result = new CatBivStat();
        result.crossTable = crossTable.clone();
        result.missTable = copyOf(missTable);
        result.pearsonChiTest = TestStatUtils.getPearsonChiSquareTest(crossTable.toArray());
        if (result.pearsonChiTest != null) {
            int r = 0, c = 0;
            for (double t : crossTable.getRowTotals())
                if (t > 0)
                    r++;
            for (double t : crossTable.getColTotals())
                if (t > 0)
                    c++;
            double n = crossTable.getTotal();
            int k = Math.min(r, c) - 1;
            if (k > 0 && n > 0)
                result.cramerV = Math.sqrt(result.pearsonChiTest.getChiSquare() / (n * k));
        }
        return result;
    }

    /**
     * A copy of the counts of a missing-value cross table.
     */
    static MissingCrossTable copyOf(MissingCrossTable table) {
        MissingCrossTable copy = new MissingCrossTable();
        if (table != null)
            copy.merge(table);
        return copy;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeObject(Crosstabulation.class, crossTable, dataOutput);
        ACSerializationUtils.writeObject(MissingCrossTable.class, missTable, dataOutput);
    }

    @Override
    public MRCatBivStat readObject(DataInput dataInput) throws IOException {
        crossTable = ACSerializationUtils.readObject(Crosstabulation.class, dataInput);
        missTable = ACSerializationUtils.readObject(MissingCrossTable.class, dataInput);
        if (crossTable == null)
            crossTable = new Crosstabulation();
        if (missTable == null)
            missTable = new MissingCrossTable();
        return this;
    }
}
