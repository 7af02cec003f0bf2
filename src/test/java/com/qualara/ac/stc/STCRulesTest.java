/*
 * Checks STC building blocks against hand or brute-force results: a location's fit on the time
 * basis after repeated times are collapsed, nearest-neighbour search, the multivariate normal log
 * density, and the cyclic time conversion. Each test builds its inputs itself and shares no state
 * with the others.
 */
package com.qualara.ac.stc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.stc.initcomp.LocationStats;
import com.qualara.ac.stc.nonstandardtime.STCCyclicTimeConverter;
import com.qualara.ac.stc.prepare.NearestNeighborsSearcher;
import com.qualara.ac.stc.statistics.STCPDFOfMultivariateNormal;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The rules STC rests on: the per-location fit on the time basis and its coefficient covariance,
 * the nearest neighbours, the cluster log density and the cyclic time.
 */
class STCRulesTest {

    @Test
    void aLocationIsFittedOnTheTimeBasisWithTheCovarianceOfItsCoefficients() {
        LocationStats stats = new LocationStats();
        // Time 5 appears three times, with values 11.0, 11.0 and 10.0.
        double[] times = { 1, 2, 3, 4, 5, 5, 5 };
        double[] y = { 3.1, 5.2, 6.8, 9.1, 11.0, 11.0, 10.0 };
        for (int i = 0; i < times.length; i++) {
            stats.addCase(times[i], y[i]);
        }
        // time 5 once repeated exactly, once with another value: kept as the mean 10.667
        assertEquals(5, stats.collapseTimes());
        assertEquals(1, stats.getNRepeated());
        assertEquals(1, stats.getNConflict());
        // In the hand calculation, times 1 to 5 map to u = (t - 3) / 2, running from -1 to 1.
        stats.fit(1, 5, 1, false);
        // u = -1, -0.5, 0, 0.5, 1: by hand b1 = sum(u y) / sum(u^2), b0 = mean y
        double[] u = { -1, -0.5, 0, 0.5, 1 };
        double[] yy = { 3.1, 5.2, 6.8, 9.1, 32.0 / 3 };
        double b0 = Arrays.stream(yy).sum() / 5;
        double b1 = 0;
        // The u values sum to 0, so level and slope separate: the slope divides by sum u^2 = 2.5.
        for (int i = 0; i < 5; i++) {
            b1 += u[i] * yy[i] / 2.5;
        }
        assertArrayEquals(new double[] { b0, b1 }, stats.getBj(), 1e-12);
        double rss = 0;
        for (int i = 0; i < 5; i++) {
            rss += Math.pow(yy[i] - b0 - b1 * u[i], 2);
        }
        // Five points and two coefficients leave 3 degrees of freedom.
        double s2 = rss / 3;
        DenseSymMatrix fcm = stats.getFCMj();
        // The covariance is s2 times the inverse of X'X = diag(5, 2.5), so the off-diagonal is 0.
        assertEquals(s2 / 5, fcm.getElem(0, 0), 1e-12);
        assertEquals(s2 / 2.5, fcm.getElem(1, 1), 1e-12);
        assertEquals(0, fcm.getElem(1, 0), 1e-12);
    }

    @Test
    void neighboursAreTheNearestOtherLocations() {
        Random random = new Random(5);
        List<STPoint> points = new ArrayList<STPoint>();
        for (int i = 0; i < 200; i++) {
            // On a 30 x 30 integer grid, equal distances and repeated points are common, so
            // neighbours are compared by distance and not by index.
            points.add(new STPoint(new double[] { random.nextInt(30), random.nextInt(30) }));
        }
        // Neighbour indexes returned by the searcher refer to positions in this sorted list.
        points.sort(Comparator.naturalOrder());
        NearestNeighborsSearcher searcher = new NearestNeighborsSearcher(points, 4);
        for (int i = 0; i < points.size(); i++) {
            final STPoint p = points.get(i);
            final int self = i;
            // Brute force excludes only the point's own index; another point at the same
            // coordinates counts at distance 0.
            double[] expected = java.util.stream.IntStream.range(0, points.size()).filter(j -> j != self)
                    .mapToDouble(j -> p.distance(points.get(j))).sorted().limit(4).toArray();
            double[] found = Arrays.stream(searcher.getNeighborsForLocationAt(i))
                    .mapToDouble(j -> p.distance(points.get(j))).toArray();
            assertArrayEquals(expected, found, 1e-12);
        }
    }

    @Test
    void theClusterLogDensityIsThatOfTheNormal() {
        DenseSymMatrix variance = new DenseSymMatrix(2);
        variance.setElem(0, 0, 4);
        variance.setElem(1, 0, 1);
        variance.setElem(1, 1, 2);
        // with adjustScale the level bJ[0] is left out: d = (1, -1) - (0, 0)
        double got = new STCPDFOfMultivariateNormal(1e-13, true).computeLog(new double[] { 9, 1, -1 },
                new double[] { 0, 0 }, variance);
        // det 7, inverse (2 -1; -1 4) / 7: d' S^-1 d = (2 + 2 + 4) / 7
        assertEquals(-0.5 * Math.log(7) - 0.5 * 8 / 7.0, got, 1e-12);
    }

    @Test
    void severalTimeFieldsAreCountedInTheirPeriods() {
        STCCyclicTimeConverter months = new STCCyclicTimeConverter(false, Arrays.asList(12), Arrays.asList(1), 1);
        // 2010 and 3 give 2010 * 12 + 2, so month 3 adds 2.
        assertEquals(2010 * 12 + 2, months.getTime(new double[] { 2010, 3 }), 0);
        // With true as the first argument, a single time value is passed through unchanged.
        assertEquals(7.5, new STCCyclicTimeConverter(true, null, null, 1).getTime(new double[] { 7.5 }), 0);
    }
}
