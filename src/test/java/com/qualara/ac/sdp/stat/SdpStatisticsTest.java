/*
 * Checks that each SDP pair statistic gives the same counts, means, correlations and p-values when
 * its data is split between two accumulators and recombined. The data is dealt alternately to two
 * statistics of the same kind. The second is round-tripped through writeObject and readObject and
 * merged into the first, which is then compared with fixed expected numbers. copy and twoMappers
 * carry this path, so a test differs from the others only in the statistic and the arrays it
 * feeds.
 */
package com.qualara.ac.sdp.stat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.sdp.base.SDPUtils;
import com.qualara.ac.sdp.stat.core.VarianceStat;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConConBivStat;
import com.qualara.ac.sdp.stat.corr.CorrStat;
import com.qualara.ac.sdp.stat.test.ChiSquareTest;
import com.qualara.math.MissingValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The pair statistics of the SDP jobs: each is accumulated by two "mappers", serialized, merged,
 * and compared with the statistic of all the data and with scipy (pearsonr, chi2_contingency
 * without correction and Cramer's V, f_oneway and eta, chisquare).
 */
class SdpStatisticsTest {

    /**
     * The result is whatever readObject, called on t itself, returns from the bytes t wrote, cast
     * to T without a check.
     */
    @SuppressWarnings("unchecked")
    private static <T extends ACSerializable> T copy(T t) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        t.writeObject(new DataOutputStream(bytes));
        return (T) t.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /**
     * Even indexes go to first and odd ones to second, each with weight 1, so 11 values split 6
     * and 5. Only a serialized copy of second is merged, so serialization of a partly filled
     * statistic is exercised too. first, returned, then holds all the data.
     */
    private static <T extends SDPBivStat> T twoMappers(T first, T second, double[] in, double[] tag) throws IOException {
        for (int i = 0; i < in.length; i++)
            (i % 2 == 0 ? first : second).update(in[i], tag[i], 1);
        first.merge(copy(second));
        return first;
    }

    @Test
    void continuousPair() throws IOException {
        // The last pair has a missing first value, so it counts in the total of 11 but not in the
        // valid count of 10, and its partner 5 must not move the correlation.
        double[] a = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, MissingValue.getMissing() };
        double[] b = { 2.1, 3.9, 6.2, 7.8, 10.1, 12.2, 13.8, 16.1, 18.3, 19.9, 5 };
        ConConBivStat stat = twoMappers(new ConConBivStat(), new ConConBivStat(), a, b);
        assertEquals(11, stat.getTotalCount());
        assertEquals(10, stat.getValidCount());
        CorrStat corr = stat.getCorrStat();
        assertEquals(CorrStat.CorrType.CONT_CONT, corr.getCorrType());
        assertEquals(0.9995731777706597, corr.getCorrelation(), 1e-12);
        assertEquals(1.4512549681192736e-13, corr.getpValue(), 1e-16);
        assertEquals(5.5, stat.getFirstMean(), 1e-12);
        // The squared deviations of 1..10 from 5.5 sum to 82.5, and 82.5 / 9 = 9.1667, so the
        // variance uses the n - 1 divisor.
        assertEquals(9.166666666666666, stat.getFirstVariance(), 1e-12);

        // d is a reordering of c, so the Pearson value equals 1 - 6 * 20 / (8 * 63) = 0.7619,
        // where 20 is the sum of squared differences 1+1+1+1+4+4+4+4.
        double[] c = { 1, 2, 3, 4, 5, 6, 7, 8 }, d = { 2, 1, 4, 3, 7, 8, 5, 6 };
        corr = twoMappers(new ConConBivStat(), new ConConBivStat(), c, d).getCorrStat();
        assertEquals(0.7619047619047618, corr.getCorrelation(), 1e-12);
        assertEquals(0.028004939153071888, corr.getpValue(), 1e-12);
    }

    @Test
    void categoricalPair() throws IOException {
        // the table {{10, 20, 30}, {25, 15, 10}} as category codes
        int[][] table = { { 10, 20, 30 }, { 25, 15, 10 } };
        // 110 is the table total, 60 in the first row plus 50 in the second.
        int n = 110;
        double[] row = new double[n], col = new double[n];
        int k = 0;
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < 3; j++)
                for (int m = 0; m < table[i][j]; m++, k++) {
                    // Rows and columns become 0-based category codes, matching the 2 x 3 sizes
                    // given to CatCatBivStat, and k advances once per case.
                    row[k] = i;
                    col[k] = j;
                }
        CorrStat corr = twoMappers(new CatCatBivStat(2, 3), new CatCatBivStat(2, 3), row, col).getCorrStat();
        assertEquals(CorrStat.CorrType.CAT_CAT, corr.getCorrType());
        // Against expected counts from margins 60/50 and 35/35/40, chi-square is about 16.37; with
        // min(2, 3) - 1 = 1, V = sqrt(16.37 / 110) = 0.3858.
        assertEquals(0.38575837490522985, corr.getCorrelation(), 1e-12);
        assertEquals(0.0002789372227504811, corr.getpValue(), 1e-14);
    }

    @Test
    void continuousByCategoricalPair() throws IOException {
        // groups {3,4,5,4,6}, {6,7,8,7}, {9,8,10,11,12,9}
        double[] con = { 3, 4, 5, 4, 6, 6, 7, 8, 7, 9, 8, 10, 11, 12, 9 };
        // Codes 0..2 match the 3 categories given to ConCatBivStat; the groups hold 5, 4 and 6
        // cases.
        double[] cat = { 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2 };
        ConCatBivStat stat = twoMappers(new ConCatBivStat(3), new ConCatBivStat(3), con, cat);
        CorrStat corr = stat.getCorrStat();
        assertEquals(CorrStat.CorrType.MIXED, corr.getCorrType());
        // Group means 4.4, 7 and 9.833 around 7.267 give a between sum of squares of 80.9 against
        // a total of 98.93, so eta = sqrt(0.8178) = 0.9043.
        assertEquals(0.9042800296189534, corr.getCorrelation(), 1e-12);
        assertEquals(3.667754097934892e-05, corr.getpValue(), 1e-12);
        assertEquals(4.4, stat.getVarStatAt(0).getMean(), 1e-12);
        // Group 0 deviates from 4.4 by a squared total of 5.2, and 5.2 / 4 = 1.3.
        assertEquals(1.3, stat.getVarStatAt(0).getVariance(), 1e-12);
    }

    @Test
    void varianceMergeAndOneSampleChiSquare() throws IOException {
        VarianceStat a = new VarianceStat(), b = new VarianceStat();
        a.update(2, 1);
        b.update(4, 1);
        a.merge(copy(b));
        assertEquals(2, a.getWeight());
        assertEquals(3, a.getMean(), 1e-12);
        // Values 2 and 4 have mean 3 and squared deviations 1 + 1, and with the n - 1 divisor that
        // is 2 / 1 = 2.
        assertEquals(2, a.getVariance(), 1e-12);

        // A value of 10 matches equal expected counts of 20 each: (100 + 100) / 20. Two categories
        // leave 1 degree of freedom.
        ChiSquareTest chi = SDPUtils.getOneSampleChiSquareTest(Arrays.asList(30.0, 10.0), 40);
        assertEquals(10, chi.getChiValue(), 1e-12);
        assertEquals(1, chi.getFreedom());
        assertEquals(0.001565402258002549, chi.getpValue(), 1e-12);
    }
}
