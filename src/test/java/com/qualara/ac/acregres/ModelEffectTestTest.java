/*
 * Checks regression model-effect tests against values worked out in the test itself, and covers
 * the pieces around them. A 30-case design with a covariate and a three-level factor is fitted by
 * sweeping a sums-of-squares-and-cross-products matrix. The estimates, generalized inverse and
 * covariance from that sweep go to ModelEffectTest. Other tests split Type III tests between two
 * mappers and merge them, round-trip RegSettings through a byte stream, compare contrast rows with
 * known values, and expand one case into design-matrix columns.
 */
package com.qualara.ac.acregres;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acregres.modeltests.Contrasts;
import com.qualara.ac.acregres.modeltests.EffectAnalysisType;
import com.qualara.ac.acregres.modeltests.ModelEffectTest;
import com.qualara.ac.acregres.modeltests.ModelTestStats;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelEffectsTypeIIIList;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIIMRResult;
import com.qualara.ac.acregres.modeltests.parallelmodeltests.ModelTestTypeIIISharedData;
import com.qualara.math.matrix.DenseRectMatrix;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Tests of model effects on y ~ intercept + x + f (f a factor of 3 categories, indicator coded,
 * the last indicator aliased with the intercept). Each Wald chi-square is checked against the
 * difference of residual sums of squares of two least-squares fits computed here independently:
 * Type III drops one effect from the full model, Type I adds the effects in order.
 */
class ModelEffectTestTest {

    /**
     * Thirty cases, so each factor level occurs 10 times.
     */
    private static final int N = 30;
    // columns: intercept, x, f=0, f=1, f=2
    private final double[][] x = new double[N][5];
    private final double[] y = new double[N];

    ModelEffectTestTest() {
        for (int i = 0; i < N; i++) {
            // xi = (7i mod 11) - 3 ranges from -3 to 7; for example i = 2 gives 14 mod 11 = 3, so
            // xi = 0.
            double xi = (i * 7 % 11) - 3.0;
            int f = i % 3;
            x[i][0] = 1.0;
            x[i][1] = xi;
            // Exactly one of columns 2 to 4 is 1 in each row, so together they sum to the
            // intercept column; this makes the five-column design singular.
            x[i][2 + f] = 1.0;
            // sin(1.3i) adds a fixed, repeatable disturbance so residuals are nonzero; the level
            // effects are 1.0, -0.7 and 0.
            y[i] = 2.0 + 0.5 * xi + (f == 0 ? 1.0 : f == 1 ? -0.7 : 0.0) + Math.sin(i * 1.3);
        }
    }

    /** Residual sum of squares of the least-squares fit of y on the given columns (full rank). */
    private double rss(int... cols) {
        // The p by p+1 array holds the normal equations [X'X | X'y] for the chosen columns.
        int p = cols.length;
        double[][] a = new double[p][p + 1];
        for (int i = 0; i < N; i++) {
            for (int r = 0; r < p; r++) {
                for (int c = 0; c < p; c++) {
                    a[r][c] += x[i][cols[r]] * x[i][cols[c]];
                }
                a[r][p] += x[i][cols[r]] * y[i];
            }
        }
        // Gauss-Jordan elimination without pivoting clears pivot column k in every other row and
        // leaves a diagonal system. A pivot must not be zero, so callers pass full-rank column
        // sets such as 0, 1, 2, 3, which leave out the aliased f=2 column.
        for (int k = 0; k < p; k++) {
            for (int r = 0; r < p; r++) {
                if (r != k) {
                    double f = a[r][k] / a[k][k];
                    // Starting at c = k is enough, because row k is already zero left of its
                    // pivot.
                    for (int c = k; c <= p; c++) {
                        a[r][c] -= f * a[k][c];
                    }
                }
            }
        }
        double rss = 0.0;
        for (int i = 0; i < N; i++) {
            double fit = 0.0;
            for (int r = 0; r < p; r++) {
                // After elimination each coefficient is its right-hand side divided by its
                // diagonal element.
                fit += x[i][cols[r]] * a[r][p] / a[r][r];
            }
            rss += (y[i] - fit) * (y[i] - fit);
        }
        return rss;
    }

    /**
     * With no arguments the effect has no factors; fit() uses two such effects, for the intercept
     * and x.
     */
    private static ModelEffect effect(int... factors) {
        ModelEffect e = new ModelEffect();
        for (int f : factors) {
            e.addNewFactor(f);
        }
        return e;
    }

    /**
     * The fit as a regression program hands it to the tests: estimates, (X'X)^- and covariance;
     * Wald chi-square tests.
     */
    private ModelTestTypeIIISharedData fit() {
        // 6 by 6: the five design columns plus y in column 5, accumulated one case at a time with
        // weight 1.
        DenseSymMatrix sscp = new DenseSymMatrix(6);
        for (int i = 0; i < N; i++) {
            double[] row = Arrays.copyOf(x[i], 6);
            row[5] = y[i];
            sscp.updateXX(row, 1.0);
        }
        double[] diag = sscp.getDiagonal();
        CCBitSet swept = new CCBitSet(6);
        for (int k = 0; k < 5; k++) {
            // Columns 0 to 4 are swept in order with tolerance 1.0E-10. The f=2 column is a
            // combination of earlier ones, so it is the one expected to stay out of swept and get
            // a zero estimate.
            sscp.sweep(k, 1.0E-10, diag, swept, true);
        }
        DenseSymMatrix g = new DenseSymMatrix(5);
        List<Double> beta = new ArrayList<Double>();
        for (int r = 0; r < 5; r++) {
            // After the sweep, row 5 holds the estimates of swept columns; a column left out of
            // swept gets 0.
            beta.add(swept.isIn(r) ? sscp.getElem(5, r) : 0.0);
            for (int c = 0; c <= r; c++) {
                // The negated swept block is used as (X'X)^-, with the rows and columns of unswept
                // parameters set to zero.
                g.setElem(r, c, swept.isIn(r) && swept.isIn(c) ? -sscp.getElem(r, c) : 0.0);
            }
        }
        // Element (5, 5) now holds the residual sum of squares. The divisor N - 4 uses the rank,
        // 4, not the 5 columns.
        double s2 = sscp.getElem(5, 5) / (N - 4);
        DenseSymMatrix cov = new DenseSymMatrix(g);
        cov.multiplyByNumber(s2);
        // Three effects: intercept, x and f (factor 0). Their first parameters are 0, 1 and 2,
        // with 1, 1 and 3 parameters each, so f owns columns 2 to 4.
        ArrayList<ModelEffect> effects = new ArrayList<ModelEffect>(Arrays.asList(effect(), effect(), effect(0)));
        RegSettings settings = new RegSettings();
        settings.setTestType(TestType.CHISQUARE);
        return new ModelTestTypeIIISharedData(settings, effects, beta, Arrays.asList(0, 1, 2),
                Arrays.asList(1, 1, 3), cov, g, null, 2, null, null, null);
    }

    /**
     * Copies the shared data into a single local test with a normal distribution, asking for the
     * given analysis type.
     */
    private ModelEffectTest test(ModelTestTypeIIISharedData d, EffectAnalysisType type) {
        return new ModelEffectTest(d.getRegSettings(), d.getModelEffect(), d.getParamEstim(), d.getFirstParams(),
                d.getNParams(), type, d.getmPECovMatrix(), d.getmXPrimeXInv(), null, DistributionType.NORMAL, 2, null);
    }

    @Test
    void typeIIIAndTypeIWaldTestsMatchSumsOfSquares() {
        // The same variance estimate as fit() uses, here from the direct fit on the four estimable
        // columns.
        double s2 = rss(0, 1, 2, 3) / (N - 4);
        ModelEffectTest met = test(fit(), EffectAnalysisType.BOTH);
        met.testModelEffect();
        ModelTestStats t3 = met.getTypeIIITestStats();
        assertEquals(3, t3.getNumberOfTests());
        // Type III for x: the residual sum of squares rises by this much when column 1 is dropped
        // from the full model.
        assertEquals((rss(0, 2, 3) - rss(0, 1, 2, 3)) / s2, t3.getTestStats(1).getWald(), 1e-8);
        assertEquals(1.0, t3.getTestStats(1).getDF());
        // Type III for f drops its estimable columns 2 and 3, leaving intercept and x. It has 2
        // degrees of freedom, not 3, because f=2 is aliased.
        assertEquals((rss(0, 1) - rss(0, 1, 2, 3)) / s2, t3.getTestStats(2).getWald(), 1e-8);
        assertEquals(2.0, t3.getTestStats(2).getDF());

        ModelTestStats t1 = met.getTypeITestStats();
        double sumY = Arrays.stream(y).sum();
        assertEquals(sumY * sumY / N / s2, t1.getTestStats(0).getWald(), 1e-8);
        assertEquals((rss(0) - rss(0, 1)) / s2, t1.getTestStats(1).getWald(), 1e-8);
        assertEquals((rss(0, 1) - rss(0, 1, 2, 3)) / s2, t1.getTestStats(2).getWald(), 1e-8);
    }

    @Test
    void parallelTypeIIIMergesMappersAndKeepsTheInterceptOnce() throws Exception {
        ModelTestTypeIIISharedData d = fit();
        ModelTestTypeIIIMRResult merged = null;
        // the plan gives every mapper the intercept (0) and a share of the other effects
        for (List<Integer> share : Arrays.asList(Arrays.asList(0, 2), Arrays.asList(0, 1))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Each mapper is built from its own serialized copy of the shared data.
            d.writeObject(new DataOutputStream(bytes));
            ModelTestTypeIIIMRResult one = new ModelTestTypeIIIMRResult(
                    new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
                    new ModelEffectsTypeIIIList(new ArrayList<Integer>(share)));
            one.testModelEffect();
            // Each mapper's result is read back from its serialized form, so the merge works on
            // what was written.
            ModelTestTypeIIIMRResult read = ACSerializationUtils.readObjectDirect(ModelTestTypeIIIMRResult.class,
                    ACSerializationUtils.createDataInput(one));
            if (merged == null) {
                merged = read;
            } else {
                merged.merge(read);
            }
        }
        ModelTestStats all = merged.getTypeIIITestStats();
        ModelEffectTest local = test(d, EffectAnalysisType.TYPEIII);
        local.testModelEffect();
        // Three tests after merging: the intercept, tested by both mappers, counts once.
        assertEquals(3, all.getNumberOfTests());
        for (int e = 0; e < 3; e++) {
            // Every merged Wald value must match a single local Type III run to 1e-10.
            assertEquals(local.getTypeIIITestStats().getTestStats(e).getWald(), all.getTestStats(e).getWald(), 1e-10);
        }
    }

    @Test
    void settingsReadBackKeepTheirModelType() throws Exception {
        RegSettings settings = new RegSettings();
        settings.setModelType(RegModelType.REGRESSION);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        settings.writeObject(new DataOutputStream(bytes));
        RegSettings read = new RegSettings();
        read.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // equals must hold across a write and a read, including the model type.
        assertEquals(settings, read);
    }

    @Test
    void contrastRowsCompareTheRightCategories() {
        DenseRectMatrix c = new DenseRectMatrix();
        // Simple contrast with reference category 0: row 0 compares category 1 with it.
        Contrasts.computeSimpleContrast(3, 0, c);
        assertEquals("[-1.0, 1.0, 0.0]", Arrays.toString(c.getRow(0)));
        // Helmert row 0 compares the first category with the mean of the two later ones.
        Contrasts.computeHelmertContrast(3, c);
        assertEquals("[1.0, -0.5, -0.5]", Arrays.toString(c.getRow(0)));
        // Difference row 1 compares the third category with the mean of the two earlier ones.
        Contrasts.computeDifferenceContrast(3, c);
        assertEquals("[-0.5, -0.5, 1.0]", Arrays.toString(c.getRow(1)));
        // Repeated row 1 compares the second category with the third.
        Contrasts.computeRepeatedContrast(3, c);
        assertEquals("[0.0, 1.0, -1.0]", Arrays.toString(c.getRow(1)));
        Contrasts.computePolynomialContrast(3, null, c);
        double[] linear = c.getRow(0);
        double[] quadratic = c.getRow(1);
        // The linear row is (-1, 0, 1) scaled by 1/sqrt(2), so its first entry is -sqrt(0.5).
        assertEquals(-Math.sqrt(0.5), linear[0], 1e-12);
        assertEquals(0.0, linear[0] * quadratic[0] + linear[1] * quadratic[1] + linear[2] * quadratic[2], 1e-12);
    }

    @Test
    void designMatrixCodesAFactorByItsCategoryIndicators() {
        // fields: 0 x (covariate), 1 f (factor of 3 categories), 2 y; model y ~ 1 + x + f + x*f
        RegSettings settings = new RegSettings();
        settings.setDependent(2);
        settings.setFactors(new ArrayList<Integer>(Arrays.asList(1)));
        settings.setFactorSizes(new ArrayList<Integer>(Arrays.asList(3)));
        settings.setCovariates(new ArrayList<Integer>(Arrays.asList(0)));
        ModelEffect x = new ModelEffect();
        x.addCovariate(0);
        ModelEffect xf = new ModelEffect();
        xf.addNewFactor(1);
        xf.addCovariate(0);
        settings.setModelEffects(new ArrayList<ModelEffect>(Arrays.asList(x, effect(1), xf)));
        DesignMatrix dm = new DesignMatrix(settings);
        // the parameters of a factor effect are the category combinations the data hold
        for (int f = 0; f < 3; f++) {
            // Rows list x, f and y; levels 0, 1 and 2 are each seen once, so all three categories
            // get parameters.
            dm.getFactorTables().updateAll(new double[] { 1.0 + f, f, 3.0 });
        }
        dm.createParameters();
        // 8 = 1 intercept + 1 for x + 3 for f + 3 for x*f.
        assertEquals(8, dm.getNFixedParameters());
        assertEquals(Arrays.asList(1, 3, 3), dm.getNumParams());
        List<Double> row = new ArrayList<Double>();
        // The case x = 2.5, f = 1, y = 7.0 sets f=1 to 1.0 and x*(f=1) to 2.5. Parameters the case
        // does not set come back as null, not 0.
        dm.expandRowX(new double[] { 2.5, 1, 7.0 }, row, false);
        // intercept, x, f=0 f=1 f=2, x*(f=0) x*(f=1) x*(f=2): only the parameters of the case's
        // category are set
        assertEquals(Arrays.asList(1.0, 2.5, null, 1.0, null, null, 2.5, null), row);
    }
}
