package com.qualara.ac.descriptives.statistics.test;

import com.qualara.math.MissingValue;

import java.util.List;

/**
 * Test statistics built from accumulated counts and moments.
 */
public final class TestStatUtils {

    private TestStatUtils() {
    }

    /**
     * The one-sample chi-square test of a categorical distribution against equal category
     * frequencies: expected weight totalWeight / k per category, chi-square = sum (o - e)^2 / e
     * with k - 1 degrees of freedom. Fewer than two categories or no weight give null.
     */
    public static ChiSquareTest getOneSampleChiSquareTest(List<Double> distributions, double totalWeight) {
        if (distributions == null || distributions.size() < 2 || !(totalWeight > 0))
            return null;
        int k = distributions.size();
        double expected = totalWeight / k;
        double chi = 0;
        for (Double observed : distributions) {
            double o = observed == null ? 0 : observed;
            chi += (o - expected) * (o - expected) / expected;
        }
        return new ChiSquareTest(chi, k - 1);
    }

    /**
     * Pearson's chi-square test of independence of a two-way table of weights: expected cell
     * weight row total * column total / total, df (rows - 1)(columns - 1), counting only rows and
     * columns with weight. Fewer than two such rows or columns give null.
     */
    public static ChiSquareTest getPearsonChiSquareTest(double[][] table) {
        if (table == null || table.length == 0)
            return null;
        int rows = table.length, cols = table[0].length;
        double[] rowSum = new double[rows];
        double[] colSum = new double[cols];
        double total = 0;
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                rowSum[i] += table[i][j];
                colSum[j] += table[i][j];
                total += table[i][j];
            }
        int r = 0, c = 0;
        for (double s : rowSum)
            if (s > 0)
                r++;
        for (double s : colSum)
            if (s > 0)
                c++;
        if (r < 2 || c < 2 || !(total > 0))
            return null;
        double chi = 0;
        for (int i = 0; i < rows; i++) {
            if (!(rowSum[i] > 0))
                continue;
            for (int j = 0; j < cols; j++) {
                if (!(colSum[j] > 0))
                    continue;
                double e = rowSum[i] * colSum[j] / total;
                chi += (table[i][j] - e) * (table[i][j] - e) / e;
            }
        }
        return new ChiSquareTest(chi, (r - 1) * (c - 1));
    }

    /**
     * The t test of a Pearson correlation r over total weight n: t = r sqrt((n - 2) / (1 - r^2))
     * with n - 2 degrees of freedom.
     */
    public static TTest getCorrelationTTest(double r, double n) {
        if (MissingValue.isMissing(r) || !(n > 2))
            return null;
        double t = Math.abs(r) >= 1 ? Math.copySign(Double.POSITIVE_INFINITY, r) : r * Math.sqrt((n - 2) / (1 - r * r));
        return new TTest(t, n - 2);
    }
}
