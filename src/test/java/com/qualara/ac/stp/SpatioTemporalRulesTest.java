/*
 * Tests the building blocks of the spatio-temporal builds directly, without a director: each test
 * builds a small input by hand and checks exact values traced from it. Cross products from
 * ProvMeans feed STOls, STTimeBlocks splits times into blocks, STLocations gives pairwise
 * distances, TrainingInstances turns transformed residuals back through a CovarianceMatrix,
 * LocationCluster groups correlated locations, and CatMode finds a category's mode.
 */
package com.qualara.ac.stp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acmath.accumstats.ProvMeans;
import com.qualara.ac.acstem.base.LocationCluster;
import com.qualara.ac.acstem.base.STLocations;
import com.qualara.ac.acstem.base.STOls;
import com.qualara.ac.acstem.base.STPoint;
import com.qualara.ac.acstem.mr.detectmissing.CatMode;
import com.qualara.ac.ppm.output.CovarianceMatrix;
import com.qualara.ac.ppm.output.TrainingInstances;
import com.qualara.ac.stp.base.STTimeBlocks;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the spatio-temporal builds rest on: least squares from cross products, the time
 * blocks of the reducers, the distances the spatial covariance is estimated over, the training
 * instances the container holds, location clusters and the mode that fills a missing category.
 */
class SpatioTemporalRulesTest {

    @Test
    void leastSquaresFromCrossProductsDropsARedundantColumn() {
        // y = 1 + 2 x1 + e, x2 = 2 x1 is redundant; the design columns are 1, x1, x2, then y
        double[][] rows = { { 1, 0, 0, 1.1 }, { 1, 1, 2, 2.9 }, { 1, 2, 4, 5.2 }, { 1, 3, 6, 6.8 }, { 1, 4, 8, 9.0 } };
        // The accumulator takes four columns per row, with y last, so y's sums of squares sit in
        // row and column 3.
        ProvMeans pm = new ProvMeans(4, true);
        for (double[] r : rows) {
            pm.update(r);
        }
        STOls ols = new STOls();
        // The regression is set up from the accumulated cross products alone, and must be set up
        // before fit.
        ols.setupForInterceptRow(pm);
        ols.fit();
        // ordinary least squares of y on 1, x1: slope 19.7 / 10, intercept 5 - 2 * 1.97
        assertArrayEquals(new double[] { 1.06, 1.97, 0 }, ols.getBeta(), 1e-9);
        assertTrue(ols.getRedun().get(1));
        assertFalse(ols.getRedun().get(2));
        // the residual share times the sum of squares of y is the residual sum of squares
        double rss = 0;
        // 25 / 5, the mean of y over the five rows.
        double mean = 5.0;
        double ss = 0;
        for (double[] r : rows) {
            double e = r[3] - 1.06 - 1.97 * r[1];
            rss += e * e;
            ss += (r[3] - mean) * (r[3] - mean);
        }
        DenseSymMatrix swept = ols.getSweptMat();
        assertEquals(rss / ss, swept.getElem(3, 3), 1e-9);
        // The variance of y uses n - 1 = 4.
        assertEquals(ss / 4, ols.getVariances()[3], 1e-9);
    }

    @Test
    void timeBlocksCoverEveryTimeOnceAndHandOnTheLagsOfTheirFirstTime() {
        // getBlockList(time, lag) lists the blocks a time falls in plus any later block whose
        // first time needs it as a lag. For example, 4 with lag 1 feeds block 1, which starts at
        // 5, and 7 with lag 2 feeds block 2, which starts at 9.
        STTimeBlocks blocks = new STTimeBlocks(1, 10, 3); // 1-4, 5-8, 9-10
        assertEquals(Arrays.asList(0), blocks.getBlockList(1, 1));
        assertEquals(Arrays.asList(0, 1), blocks.getBlockList(4, 1));
        assertEquals(Arrays.asList(1), blocks.getBlockList(5, 1));
        assertEquals(Arrays.asList(1, 2), blocks.getBlockList(7, 2));
        assertEquals(Arrays.asList(2), blocks.getBlockList(10, 2));
        // more blocks than times: one per time
        assertEquals(Arrays.asList(1), new STTimeBlocks(1, 2, 5).getBlockList(2, 0));
    }

    @Test
    void distancesLeaveOutTheDiagonal() {
        STLocations locations = new STLocations(2);
        locations.addLocation(new STPoint(new double[] { 0, 0 }));
        locations.addLocation(new STPoint(new double[] { 3, 4 }));
        locations.addLocation(new STPoint(new double[] { 0, 1 }));
        DenseSymMatrix d = new DenseSymMatrix();
        // For three locations the matrix has 2 rows: row i holds the distances from location i + 1
        // to each earlier one. For example, (3,4) to (0,0) is sqrt(9 + 16) = 5.
        locations.getAllDistances(d);
        assertEquals(2, d.getNRows());
        assertEquals(5, d.getElem(0, 0), 1e-12); // 1-0
        assertEquals(1, d.getElem(1, 0), 1e-12); // 2-0
        assertEquals(Math.sqrt(18), d.getElem(1, 1), 1e-12); // 2-1
        // A search finds a location only by its exact coordinates, and gives -1 when none matches.
        assertEquals(2, locations.searchLocationIndex(new STPoint(new double[] { 0, 1 })));
        assertEquals(-1, locations.searchLocationIndex(new STPoint(new double[] { 1, 1 })));
    }

    @Test
    void trainingInstancesAndTheInverseAreWrittenAsScoringReadsThem() {
        // Sigma = 2 exp(-h) between (0,0), (1,0), (0,1); H = chol(Sigma), the build keeps H^-1
        double e1 = 2 * Math.exp(-1);
        double e2 = 2 * Math.exp(-Math.sqrt(2));
        DenseSymMatrix sigma = new DenseSymMatrix(3);
        sigma.setElem(0, 0, 2);
        sigma.setElem(1, 1, 2);
        sigma.setElem(2, 2, 2);
        sigma.setElem(1, 0, e1);
        sigma.setElem(2, 0, e1);
        sigma.setElem(2, 1, e2);
        DenseSymMatrix hInv = new DenseSymMatrix(sigma);
        // After these two calls, hInv holds the inverse of the Cholesky factor, as the comment
        // above names it.
        hInv.lTChol(1e-12, 1e-4, new double[1], false);
        hInv.lTDetInverse(new double[2], 10);
        CovarianceMatrix hInverse = new CovarianceMatrix("InverseOfSpatialCovarianceMatrix", "a.csv", "a.xml");
        hInverse.setMatrixData(hInv);
        // The inverse of Sigma is rebuilt from the stored inverse factor.
        DenseSymMatrix inverse = TrainingInstances.inverseOf(hInverse).getCovMatData();
        double[] r = { 1, -0.5, 0.2 };
        double[] z = new double[3];
        inverse.computeSV(r, z);
        // Sigma times its inverse is the identity
        double[] back = new double[3];
        sigma.computeSV(z, back);
        assertArrayEquals(r, back, 1e-12);
        // an instance row: time, u, v, residual multiplied by the inverse; written back as r
        DenseRectMatrix inst = new DenseRectMatrix(3, 4);
        double[][] coords = { { 0, 0 }, { 1, 0 }, { 0, 1 } };
        for (int i = 0; i < 3; i++) {
            inst.setElem(i, 0, 5);
            inst.setElem(i, 1, coords[i][0]);
            inst.setElem(i, 2, coords[i][1]);
            inst.setElem(i, 3, z[i]);
        }
        TrainingInstances ti = new TrainingInstances("TrainingInstances", "t.csv", "t.xml");
        List<String> fields = Arrays.asList("t", "u", "v", "Z");
        ti.setTrainData(fields, Collections.singletonList(inst));
        // untransform over 3 locations must turn field 3 back from z into r and leave the time and
        // coordinates as they were.
        ti.untransform(hInverse, 3);
        for (int i = 0; i < 3; i++) {
            assertEquals(r[i], ti.getTrainDataMatries().get(0).getElem(i, 3), 1e-12);
            assertEquals(coords[i][0], ti.getTrainDataMatries().get(0).getElem(i, 1), 0);
        }
    }

    @Test
    void locationsClusterByCorrelationAndTheLargestClustersAreKept() {
        DenseSymMatrix corr = new DenseSymMatrix(5);
        for (int i = 0; i < 5; i++) {
            corr.setElem(i, i, 1);
        }
        // The matrix is symmetric, so only the lower triangle is set.
        corr.setElem(1, 0, 0.8); // 0-1-2 linked through 1
        corr.setElem(2, 1, 0.6);
        corr.setElem(2, 0, 0.1);
        corr.setElem(4, 3, 0.9); // 3-4
        // At 0.5, the pairs 0-1 (0.8) and 1-2 (0.6) link 0, 1 and 2 through 1 even though 0-2 is
        // only 0.1, and 3-4 (0.9) forms the second cluster. A limit of 1 keeps only the larger
        // cluster.
        assertEquals("[[0, 1, 2], [3, 4]]", LocationCluster.mergeLocationCluster(corr, 0.5, 10).toString());
        assertEquals("[[0, 1, 2]]", LocationCluster.mergeLocationCluster(corr, 0.5, 1).toString());
        // At 0.85 only 3-4 links; the locations left on their own are not listed.
        assertEquals("[[3, 4]]", LocationCluster.mergeLocationCluster(corr, 0.85, 10).toString());
    }

    @Test
    void theModeOfACategoryIgnoresMissingValuesAndBreaksTiesLow() {
        CatMode a = new CatMode(3);
        a.updateValue(2);
        // A NaN is not counted.
        a.updateValue(Double.NaN);
        CatMode b = new CatMode(3);
        b.updateValue(1);
        // After merging, categories 2 and 1 have one value each, and the tie goes to the lower
        // category, 1.
        a.merge(b);
        assertEquals(1, a.getValue(), 0);
        // With no values counted, the mode is NaN.
        assertTrue(Double.isNaN(new CatMode(3).getValue()));
    }
}
