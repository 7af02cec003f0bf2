/*
 * Checks the univariate, order and test statistics on fixed data, mostly by splitting the values
 * between two partial accumulators, passing each through copy, merging them and comparing the
 * result with values computed directly. The order-statistic tests take their reference percentiles
 * from invertedCdf over a sorted copy of the data made by data(n). An approximate pass with few
 * bins must bracket those percentiles, and an exact pass seeded with that approximate result must
 * hit them. The univariate test compares a merge of two parts with one accumulator that saw every
 * value, and the last test checks test statistics and p-values against fixed numbers.
 */
package com.qualara.ac.descriptives.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.settings.OrdStatSettings;
import com.qualara.ac.descriptives.statistics.test.ChiSquareTest;
import com.qualara.ac.descriptives.statistics.test.FTest;
import com.qualara.ac.descriptives.statistics.test.OneWayANOVAFTest;
import com.qualara.ac.descriptives.statistics.test.TTest;
import com.qualara.ac.descriptives.statistics.test.TestStatUtils;
import com.qualara.ac.descriptives.statistics.univariate.MRApprOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRExactOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.MRScaUniStat;
import com.qualara.ac.acbase.efbining.Percentile;
import com.qualara.ac.descriptives.statistics.univariate.ScaOrdStat;
import com.qualara.ac.descriptives.statistics.univariate.ScaUniStat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The statistics the descriptives jobs rest on. Expected values from scipy (stats.skew/kurtosis
 * with bias=False, t.sf, f.sf, chi2.sf, chi2_contingency without correction, f_oneway, pearsonr).
 */
class DescriptivesStatisticsTest {

    /**
     * The values sum to 67.5, so the mean is 6.75; the squared deviations from it sum to 160.625,
     * and 160.625 / 9 = 17.847... is the sample variance asserted below.
     */
    private static final double[] X = { 2, 4, 4, 4, 5, 5, 7, 9, 12, 15.5 };

    /** at most 50 bins: 2000 distinct values cannot be kept exactly */
    private static OrdStatSettings fewBins() {
        // An anonymous subclass whose instance initializer overwrites the fields after the default
        // constructor has run, so only these three limits differ from the defaults.
        return new OrdStatSettings() {
            {
                maxNumOfBins = 50;
                maxNumOfCachedBins = 50;
                maxNumOfClusters = 50;
            }
        };
    }

    /** the smallest value whose cumulative share reaches p (inverted CDF) */
    private static double invertedCdf(double[] sorted, double p) {
        // Example: 10 values and p = 0.25 give ceil(2.5) - 1 = index 2, and 2000 values with p =
        // 0.5 give index 999. p must be above 0, since p = 0 gives index -1, and at most 1.
        return sorted[(int) Math.ceil(p * sorted.length) - 1];
    }

    private static double[] data(int n) {
        double[] v = new double[n];
        // Each value is (i * 7919 mod n) * 1.5, plus 0.25 for odd i; with n = 150, i = 1 gives 119
        // * 1.5 + 0.25 = 178.75.
        for (int i = 0; i < n; i++)
            v[i] = (i * 7919L % n) * 1.5 + 0.25 * (i % 2);
        return v;
    }

    /**
     * Writes t to bytes and reads it back with readObject, so the merges below work on what was
     * read back, as a reducer would receive mapper output; the unchecked cast relies on readObject
     * returning the same type.
     */
    @SuppressWarnings("unchecked")
    private static <T extends com.qualara.ac.acbase.serialization.ACSerializable> T copy(T t) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        t.writeObject(new DataOutputStream(bytes));
        return (T) t.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    void approximatePercentilesBracketTheExactOnesAndTheExactPassFindsThem() throws IOException {
        // The sorted copy is only the reference for invertedCdf; the accumulators see the values
        // in their original order.
        double[] v = data(2000);
        double[] sorted = v.clone();
        Arrays.sort(sorted);
        OrdStatSettings settings = fewBins();

        MRApprOrdStat appr = new MRApprOrdStat(settings);
        for (double d : v)
            appr.update(d, 1);
        ScaOrdStat approximate = appr.getDerivedStatistics();
        // isExact must be false here, so each percentile is a lower/upper interval that has to
        // contain the exact value, e.g. sorted[499] for p = 0.25.
        assertFalse(approximate.isExact());
        for (double p : new double[] { 0.25, 0.5, 0.75 }) {
            Percentile pc = approximate.getPercentile(p);
            double exact = invertedCdf(sorted, p);
            assertTrue(pc.getLower() <= exact && exact <= pc.getUpper(), p + ": " + pc);
        }

        // the exact pass: two mappers collect the values of the percentile bins, a reducer merges
        MRExactOrdStat m1 = new MRExactOrdStat(settings, approximate), m2 = new MRExactOrdStat(settings, approximate);
        // The first 700 values go to m1 and the other 1300 to m2; both mappers and the reducer are
        // built from the same approximate result, which names the percentile bins whose values are
        // collected.
        for (int i = 0; i < v.length; i++)
            (i < 700 ? m1 : m2).update(v[i], 1);
        MRExactOrdStat reducer = new MRExactOrdStat(settings, approximate);
        // The reducer merges copies of the mappers, and its result must now be exact and equal
        // invertedCdf to within 1e-12.
        reducer.merge(Arrays.asList(copy(m1), copy(m2)));
        ScaOrdStat exact = reducer.getDerivedStatistics();
        assertTrue(exact.isExact());
        for (double p : new double[] { 0.25, 0.5, 0.75 })
            assertEquals(invertedCdf(sorted, p), exact.getPercentile(p).getValue(), 1e-12, "p " + p);
    }

    @Test
    void approximateOrderStatisticsOfTwoMappersMerge() throws IOException {
        double[] v = data(150);
        double[] sorted = v.clone();
        Arrays.sort(sorted);
        // no merging of close values (compressRangeThreshold 0), up to 200 bins in the result
        OrdStatSettings settings = new OrdStatSettings() {
            {
                compressRangeThreshold = 0;
            }
        };
        MRApprOrdStat m1 = new MRApprOrdStat(settings), m2 = new MRApprOrdStat(settings);
        // i % 3 == 0 sends 50 of the 150 values to m1 and 100 to m2.
        for (int i = 0; i < v.length; i++)
            (i % 3 == 0 ? m1 : m2).update(v[i], 1);
        // Each mapper's post-step runs before it is serialized, and the reducer's runs after the
        // merge and before its result is read.
        m1.doMapPostOp();
        m2.doMapPostOp();
        MRApprOrdStat reducer = new MRApprOrdStat(settings);
        reducer.merge(Arrays.asList(copy(m1), copy(m2)));
        reducer.doReducePostOp();
        ScaOrdStat merged = reducer.getDerivedStatistics();
        // The merged weight is 50 + 100 = 150, one per update, so neither part was lost in the
        // copy or the merge.
        assertEquals(150, merged.getTotalWeight());
        // 150 distinct values fit in the bins: the merged statistics are exact
        assertTrue(merged.isExact());
        for (double p : new double[] { 0.25, 0.5, 0.75 })
            assertEquals(invertedCdf(sorted, p), merged.getPercentile(p).getValue(), 1e-12, "p " + p);
    }

    @Test
    void partialUnivariateStatisticsOfTwoMappersMerge() throws IOException {
        // all sees every value; first gets {2, 4, 4, 4} and second the other six, and first after
        // merging a copy of second must match all in every moment, min and max.
        MRScaUniStat all = new MRScaUniStat(), first = new MRScaUniStat(), second = new MRScaUniStat();
        for (int i = 0; i < X.length; i++) {
            all.update(X[i], 1);
            (i < 4 ? first : second).update(X[i], 1);
        }
        first.merge(copy(second));
        ScaUniStat a = all.getDerivedStatistics(), m = first.getDerivedStatistics();
        for (ScaUniStat s : new ScaUniStat[] { a, m }) {
            assertEquals(10, s.getWeight());
            assertEquals(6.75, s.getMean(), 1e-12);
            assertEquals(17.84722222222222, s.getVariance(), 1e-12);
            assertEquals(1.1895315670405648, s.getSkewness(), 1e-12);
            assertEquals(0.6946037898270325, s.getKurtosis(), 1e-12);
            assertEquals(2, s.getMin());
            assertEquals(15.5, s.getMax());
        }
    }

    @Test
    void testStatisticsAgainstKnownValues() {
        // Two-sided p-value of t = 2.0 with 10 degrees of freedom.
        assertEquals(0.07338803477074037, TTest.twoSidedPValue(2.0, 10), 1e-12);
        assertEquals(0.04973502207609715, FTest.upperPValue(3.5, 2, 20), 1e-12);
        assertEquals(0.049993902974883875, ChiSquareTest.upperPValue(7.815, 3), 1e-12);
        assertEquals(0.01735126523666451, ChiSquareTest.upperPValue(12, 4), 1e-12);

        // Rows sum to 60 and 50, columns to 35, 35 and 40, total 110; the first cell's expected
        // count is 60 * 35 / 110 = 19.09, and df is (2 - 1) * (3 - 1) = 2.
        ChiSquareTest pearson = TestStatUtils.getPearsonChiSquareTest(new double[][] { { 10, 20, 30 }, { 25, 15, 10 } });
        assertEquals(16.369047619047624, pearson.getChiSquare(), 1e-10);
        assertEquals(2, pearson.getDf());
        assertEquals(0.0002789372227504811, pearson.getpValue(), 1e-14);

        // Observed 30 and 10 out of 40 against 20 each: (10^2 + 10^2) / 20 = 10, with one degree
        // of freedom.
        ChiSquareTest oneSample = TestStatUtils.getOneSampleChiSquareTest(Arrays.asList(30.0, 10.0), 40);
        assertEquals(10, oneSample.getChiSquare(), 1e-12);
        assertEquals(0.001565402258002549, oneSample.getpValue(), 1e-14);

        // groups {3,4,5,4,6}, {6,7,8,7}, {9,8,10,11,12,9}
        OneWayANOVAFTest anova = OneWayANOVAFTest.fromGroups(new double[] { 5, 4, 6 },
                new double[] { 4.4, 7, 9.833333333333334 }, new double[] { 1.3, 2.0 / 3, 2.1666666666666665 });
        // fromGroups takes each group's size, mean and sample variance: the first group has 5
        // values, mean 22 / 5 = 4.4 and variance 5.2 / 4 = 1.3. df1 is 3 groups - 1 = 2 and df2 is
        // 15 values - 3 = 12.
        assertEquals(26.916820702402962, anova.getFValue(), 1e-9);
        assertEquals(2, anova.getDf1());
        assertEquals(12, anova.getDf2());
        assertEquals(3.667754097934892e-05, anova.getpValue(), 1e-12);

        // r = 0.7619 over 8 pairs gives df = 8 - 2 = 6.
        TTest correlation = TestStatUtils.getCorrelationTTest(0.7619047619047618, 8);
        assertEquals(6, correlation.getDf());
        assertEquals(0.028004939153071888, correlation.getpValue(), 1e-12);
    }
}
