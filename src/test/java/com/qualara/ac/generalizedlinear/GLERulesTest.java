/*
 * Tests three engine rules directly, without running a job. First, which distribution and link
 * combinations DistLinkFuncGenerateUtils proposes for a target's measure level, storage range and
 * value count. Second, how DesignMatrix expands a record into indicator and covariate columns once
 * its factor tables have seen the data. Third, how GLEModelFitter stops Newton-Raphson, shown on
 * an in-memory Poisson fit. For the design matrix and the fitter, the settings, effects,
 * factor-table updates and createParameters are set up in that order before use.
 */
package com.qualara.ac.generalizedlinear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.acmath.optimizer.common.ConverCrit;
import com.qualara.ac.acmetadata.MeasureLevel;
import com.qualara.ac.acregres.DesignMatrix;
import com.qualara.ac.acregres.DistributionType;
import com.qualara.ac.acregres.LinkFunctionType;
import com.qualara.ac.acregres.ModelEffect;
import com.qualara.ac.acbase.tuple.Tuple2;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncComb;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.DistLinkFuncGenerateUtils;
import com.qualara.ac.generalizedlinear.modelselection.distlinkfunselect.StorageWithRange;
import com.qualara.ac.generalizedlinear.optimizer.GLEModelFitter;
import com.qualara.ac.generalizedlinear.settings.GLESettings;
import com.qualara.analyticframework.api.Traversable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the generalized linear engine's jobs rest on: which distribution and link function
 * combinations are candidates, how a factor is coded in the design matrix, and when the
 * Newton-Raphson estimation stops.
 */
class GLERulesTest {

    /**
     * Joins each combination as DIST/LINK, separated by spaces, and trims the trailing space.
     */
    private static String names(List<DistLinkFuncComb> list) {
        StringBuilder s = new StringBuilder();
        for (DistLinkFuncComb c : list) {
            s.append(c.getDistributionType()).append('/').append(c.getLinkFunctionType()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    void theCandidatesFollowTheTargetsMeasureAndValues() {
        // Only the last assertion builds the generator with true as its second argument.
        DistLinkFuncGenerateUtils gen = new DistLinkFuncGenerateUtils(new GLESettings(), false);
        // The categorical levels pass null storage; a flag with 2 values yields the three binomial
        // links.
        assertEquals("BINOMIAL/LOGIT BINOMIAL/PROBIT BINOMIAL/COMPL_LOG_LOG",
                names(gen.generateDistLinkFuncList(MeasureLevel.Flag, null, 2)));
        // A target with negatives keeps only normal/identity. Positive reals add log-link
        // candidates, and non-negative integers add count distributions.
        assertEquals("NORMAL/IDENTITY", names(gen.generateDistLinkFuncList(MeasureLevel.Continuous,
                StorageWithRange.RealOrIntegerWithNegative, 1)));
        assertEquals("NORMAL/IDENTITY NORMAL/LOG GAMMA/LOG INVERSE_GAUSS/LOG",
                names(gen.generateDistLinkFuncList(MeasureLevel.Continuous, StorageWithRange.PositiveReal, 1)));
        assertEquals("NORMAL/IDENTITY POISSON/LOG NEG_BINOMIAL/LOG TWEEDIE/LOG",
                names(gen.generateDistLinkFuncList(MeasureLevel.Continuous, StorageWithRange.PositiveIntegerWithZeros, 1)));
        assertEquals("NOMINAL/GEN_LOGIT", names(gen.generateDistLinkFuncList(MeasureLevel.Nominal, null, 3)));
        // when ADMM searches the penalty only the rule-based combination is listed
        assertEquals("ORDINAL/CUMUL_LOGIT", names(new DistLinkFuncGenerateUtils(new GLESettings(), true)
                .generateDistLinkFuncList(MeasureLevel.Ordinal, null, 4)));
    }

    /**
     * The row of the design matrix as the engine's accumulators expand it: one (index, value) pair
     * per effect, intercept first.
     */
    private static String designRow(DesignMatrix dm, double[] record) {
        // One slot per effect: expandRowX gives each effect a parameter index and a value. An
        // index below zero is skipped, leaving 0.0 at the matching row positions.
        int[] inds = new int[dm.getNFixedEffects()];
        double[] vals = new double[dm.getNFixedEffects()];
        assertTrue(dm.expandRowX(record, inds, vals, false));
        double[] row = new double[dm.getNFixedParameters()];
        for (int j = 0; j < inds.length; j++) {
            if (inds[j] >= 0) {
                row[inds[j]] = vals[j];
            }
        }
        return Arrays.toString(row);
    }

    /**
     * A factor of 3 categories (field 0, coded 0, 1, 2) enters the design matrix as one indicator
     * column per category, its interaction with the covariate x (field 1) as x times each
     * indicator; the columns follow the intercept in the order of the effects.
     */
    @Test
    void aFactorIsCodedByOneIndicatorPerCategory() {
        GLESettings settings = new GLESettings();
        // Field 2 is the target, field 0 a factor with 3 levels and field 1 the covariate; these
        // field numbers match the record arrays below.
        settings.setDependent(2);
        settings.addFactor(0, 3);
        settings.addCovariate(1);
        ModelEffect group = new ModelEffect();
        group.addNewFactor(0);
        ModelEffect x = new ModelEffect();
        x.addCovariate(1);
        ModelEffect groupByX = new ModelEffect();
        groupByX.addNewFactor(0);
        groupByX.addCovariate(1);
        settings.setModelEffects(new ArrayList<ModelEffect>(Arrays.asList(group, x, groupByX)));
        DesignMatrix dm = new DesignMatrix(settings);
        dm.setDepVars(new int[] { 2 }, new int[] { 0 });
        double[][] rows = { { 0, 1.5, 0 }, { 1, 2.0, 1 }, { 2, -1.0, 0 } };
        // Every row passes through the factor tables before createParameters is called; the
        // parameter count below relies on the three categories they hold.
        for (double[] row : rows) {
            dm.getFactorTables().updateAll(row);
        }
        dm.createParameters();
        // 1 intercept, 3 group indicators, 1 for x and 3 for x times each indicator makes 8.
        assertEquals(1 + 3 + 1 + 3, dm.getNFixedParameters());
        // Row 0 has group 0 and x 1.5, giving intercept 1, indicator [1,0,0], x 1.5, then 1.5 in
        // the group-0 interaction column only.
        assertEquals("[1.0, 1.0, 0.0, 0.0, 1.5, 1.5, 0.0, 0.0]", designRow(dm, rows[0]));
        assertEquals("[1.0, 0.0, 1.0, 0.0, 2.0, 0.0, 2.0, 0.0]", designRow(dm, rows[1]));
        assertEquals("[1.0, 0.0, 0.0, 1.0, -1.0, 0.0, 0.0, -1.0]", designRow(dm, rows[2]));
    }

    /**
     * Poisson regression of counts on one covariate (fields x, y), fitted in memory.
     */
    private static GLEModelFitter.FitResult fitPoisson(int maxIter) {
        // The counts sum to 30 over 6 rows, so the start intercept log(30/6) = log 5 with slope 0
        // fits the overall mean.
        final double[][] rows = { { 0, 1 }, { 1, 1 }, { 2, 3 }, { 3, 4 }, { 4, 9 }, { 5, 12 } };
        GLESettings settings = new GLESettings();
        settings.setDependent(1);
        settings.addCovariate(0);
        ModelEffect x = new ModelEffect();
        x.addCovariate(0);
        settings.setModelEffects(new ArrayList<ModelEffect>(Arrays.asList(x)));
        settings.setDistributionType(DistributionType.POISSON);
        settings.setLinkFunctionType(LinkFunctionType.LOG);
        // Set to false to match the log-likelihood being maximized, as the test below expects.
        settings.getOptSettings().setMinimizeObjFun(false);
        settings.getOptSettings().setMaxIter(maxIter);
        DesignMatrix dm = new DesignMatrix(settings);
        dm.setDepVars(new int[] { 1 }, new int[] { 0 });
        for (double[] row : rows) {
            dm.getFactorTables().updateAll(row);
        }
        dm.createParameters();
        // Each call to records returns a new cursor starting at row 0, so every pass over the data
        // sees all six rows.
        return GLEModelFitter.fit(settings, dm, new double[] { Math.log(30.0 / 6), 0.0 }, new GLEModelFitter.DataSource() {
            @Override
            public Traversable<double[]> records() {
                return new Traversable<double[]>() {
                    int i = 0;

                    @Override
                    public boolean hasNext() {
                        return i < rows.length;
                    }

                    @Override
                    public double[] next() {
                        return rows[i++];
                    }
                };
            }
        }, new Tuple2<Integer, Integer>(1, 1));
    }

    @Test
    void newtonRaphsonStopsAtTheMaximumOrAtTheIterationLimit() {
        GLEModelFitter.FitResult fit = fitPoisson(50);
        assertEquals(ConverCrit.ALL_CONVERGED, fit.stopReason);
        // maximum likelihood (independent IRLS): log mu = -0.10230896 + 0.53203057 x
        assertEquals(-0.10230896, fit.estParams[0], 1e-5);
        assertEquals(0.53203057, fit.estParams[1], 1e-5);
        // Two iterations are not enough to converge from the start values, so the stop reason
        // becomes the iteration limit.
        assertEquals(ConverCrit.MAX_ITERATIONS, fitPoisson(2).stopReason);
    }
}
