package com.qualara.ac.admm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.admm.fitting.closedform.ADMMClosedForm;
import com.qualara.ac.admm.fitting.common.ADMMConverCrit;
import com.qualara.ac.admm.fitting.common.BaseOptAccumStats;
import com.qualara.ac.admm.fitting.common.InnerOptimizer;
import com.qualara.ac.admm.fitting.lbfgs.LBFGSOptimizer;
import com.qualara.ac.admm.setting.OptimSettings;
import com.qualara.math.matrix.DenseSymMatrix;
import com.qualara.math.statistics.CCBitSet;

import org.junit.jupiter.api.Test;

/**
 * The x-update of one ADMM block, as the ADMM mapper runs it: the inner optimizer asks for the
 * objective, gradient or Hessian at its current estimate until it stops; the closed form solves a
 * quadratic objective at once.
 */
class InnerOptimizerTest {

    private static final int P = 6;
    private static final int N = 60;

    private static double[] row(int i) {
        double t = i / (double) N;
        return new double[] { 1, t, t * t, Math.sin(3 * t), Math.cos(5 * t), t * t * t };
    }

    /** Negative log-likelihood of a Poisson regression (log link) of counts on six covariates. */
    private static BaseOptAccumStats poisson(double[] b) {
        double f = 0;
        double[] g = new double[P];
        for (int i = 0; i < N; i++) {
            double[] a = row(i);
            double eta = 0;
            for (int j = 0; j < P; j++) {
                eta += a[j] * b[j];
            }
            double y = Math.max(0, Math.round(Math.exp(0.3 + 1.5 * a[1] - 0.5 * a[3]) + (i * 7 % 5 - 2) * 0.5));
            double mu = Math.exp(eta);
            f += mu - y * eta;
            for (int j = 0; j < P; j++) {
                g[j] += (mu - y) * a[j];
            }
        }
        BaseOptAccumStats stats = new BaseOptAccumStats();
        stats.setObjFun(f);
        stats.setGradient(g);
        return stats;
    }

    @Test
    void lbfgsCountsTheStepsOfEachLineSearchOnItsOwn() {
        OptimSettings settings = new OptimSettings();
        settings.setNumberOfParameters(P);
        InnerOptimizer optimizer = new LBFGSOptimizer(P, settings);
        optimizer.initialize(new double[P]);
        CCBitSet all = new CCBitSet(P);
        for (int j = 0; j < P; j++) {
            all.set(j, true);
        }
        optimizer.setRedunInit(all);
        int rounds = 0;
        while (optimizer.getState() != InnerOptimizer.OptimState.Stopped && rounds++ < 10000) {
            optimizer.processAccumStats(poisson(optimizer.getEstParams()));
        }
        // this fit takes well over a hundred iterations: steps counted over all line searches
        // together would stop it at MAX_LINESEARCHITERS before the optimum
        assertEquals(ADMMConverCrit.ALL_CONVERGED, optimizer.getStopReason());
        double norm = 0;
        for (double g : poisson(optimizer.getEstParams()).getGradient()) {
            norm += g * g;
        }
        assertEquals(0.0, Math.sqrt(norm), 1e-3);
    }

    @Test
    void closedFormSolvesThePenalizedLeastSquares() {
        // f(x) = ||Ax - y||^2 / 2 with A'A = [[4, 1], [1, 3]] and A'y = (1, 2): at x = 0 the
        // gradient is -A'y and the Hessian A'A
        DenseSymMatrix ata = new DenseSymMatrix(2);
        ata.setElem(0, 0, 4);
        ata.setElem(1, 0, 1);
        ata.setElem(1, 1, 3);
        double rho = 2.0;
        double[] z = { 0.5, -0.5 };
        double[] u = { 0.1, 0.2 };
        ADMMClosedForm form = new ADMMClosedForm(2, u, z, rho);
        form.setAccumStats(7.0, new double[] { -1, -2 }, ata);
        form.estimate();
        // (A'A + rho I) x = A'y + rho (z - u) = (1.8, 0.6): [[6, 1], [1, 5]] x = (1.8, 0.6)
        double det = 6 * 5 - 1;
        double[] x = { (1.8 * 5 - 0.6) / det, (6 * 0.6 - 1.8) / det };
        assertArrayEquals(x, form.getEstParams(), 1e-12);
        assertEquals(7.0 - x[0] - 2 * x[1] + 0.5 * (4 * x[0] * x[0] + 2 * x[0] * x[1] + 3 * x[1] * x[1]),
                form.getObjFun(), 1e-12);
    }
}
