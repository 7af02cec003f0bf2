package com.qualara.ac.svm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.acregres.RegSettings;
import com.qualara.ac.svm.estimation.SVMAccumStats;
import com.qualara.ac.svm.model.SVMDesignMatrix;
import com.qualara.ac.svm.postestimation.SVMInternalScorer;
import com.qualara.ac.svm.postestimation.SVMPostEstimationSecondResult;
import com.qualara.ac.svm.settings.SVMSettings;
import com.qualara.ac.svm.settings.TargetType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The rules the linear SVM rests on: its linear kernel (the decision function of a row of the
 * design matrix), the squared hinge and epsilon-insensitive losses with their gradient and
 * Hessian that ADMM's Newton steps use, and where they stop: no loss and no gradient once every
 * case is beyond the margin.
 */
public class SvmRulesTest {

    /** cases: factor f (2 categories) at 0, covariate x at 1, target at 2 */
    private static SVMSettings settings(TargetType type) {
        SVMSettings s = new SVMSettings();
        RegSettings r = s.getRegSettings();
        r.setDependent(2);
        r.addFactor(0, 2);
        r.addCovariate(1);
        s.setTargetType(type);
        return s;
    }

    private static SVMDesignMatrix design(SVMSettings s) {
        return new SVMDesignMatrix(s.getRegSettings().getFactors(), s.getRegSettings().getCovariates(),
                s.getRegSettings().getFactorSizes(), true, 2);
    }

    private static final List<double[]> CASES = Arrays.asList(new double[] { 0, 1.5, 1 },
            new double[] { 1, -0.5, -1 }, new double[] { 1, 2.0, 1 }, new double[] { 0, -1.0, -1 },
            new double[] { 0, 0.2, -1 });

    @Test
    void theDecisionFunctionIsLinearInTheExpandedRow() {
        SVMDesignMatrix dm = design(settings(TargetType.Binary));
        int[] inds = new int[dm.getNEffects()];
        double[] vals = new double[dm.getNEffects()];
        int n = dm.expandRowX(new double[] { 1, 2.5, 1 }, inds, vals);
        assertEquals(3, n);
        assertEquals(Arrays.asList(0, 2, 3), Arrays.asList(inds[0], inds[1], inds[2]));
        // intercept 0.5, f=0 -1, f=1 +0.25, x 2: f(x) = 0.5 + 0.25 + 2 * 2.5 = 5.75
        SVMInternalScorer scorer = new SVMInternalScorer(new double[] { 0.5, -1, 0.25, 2 }, 1);
        assertEquals(5.75, scorer.getRegressionResult(inds, vals, n), 1e-12);
        assertEquals(1, scorer.getClassificationResult(inds, vals, n));
        assertEquals(-1, new SVMInternalScorer(new double[] { -6, 0, 0, 2 }, 1).getClassificationResult(inds, vals, n));
    }

    private static double loss(SVMSettings s, double[] beta) {
        SVMAccumStats a = new SVMAccumStats(beta);
        a.compute(CASES, design(s), s);
        return a.getObjFun();
    }

    @Test
    void gradientAndHessianAreThoseOfTheLoss() {
        for (TargetType type : new TargetType[] { TargetType.Binary, TargetType.Continuous }) {
            SVMSettings s = settings(type);
            double[] beta = { 0.1, -0.3, 0.2, 0.4 };
            SVMAccumStats a = new SVMAccumStats(beta.clone());
            a.compute(CASES, design(s), s);
            double h = 1e-6;
            for (int i = 0; i < beta.length; i++) {
                double[] up = beta.clone();
                double[] down = beta.clone();
                up[i] += h;
                down[i] -= h;
                assertEquals((loss(s, up) - loss(s, down)) / (2 * h), a.getGradient()[i], 1e-5, type + " " + i);
            }
            // The loss is quadratic between kinks: a small step changes the gradient by H step.
            double[] step = beta.clone();
            step[3] += 1e-4;
            SVMAccumStats b = new SVMAccumStats(step);
            b.compute(CASES, design(s), s);
            for (int i = 0; i < beta.length; i++)
                assertEquals(a.getHessian().getElem(i, 3) * 1e-4, b.getGradient()[i] - a.getGradient()[i], 1e-9);
        }
    }

    @Test
    void beyondTheMarginThereIsNothingLeftToImprove() {
        SVMSettings s = settings(TargetType.Binary);
        // f(x) = -1 + 3x puts every case at least 1 on its side: 3.5, -2.5, 5, -4, -0.4 is not.
        SVMAccumStats a = new SVMAccumStats(new double[] { -1, 0, 0, 3 });
        a.compute(CASES.subList(0, 4), design(s), s);
        assertEquals(0, a.getObjFun(), 0);
        assertEquals(Arrays.toString(new double[4]), Arrays.toString(a.getGradient()));
        a.compute(CASES, design(s), s);
        assertEquals((1 - 0.4) * (1 - 0.4), a.getObjFun(), 1e-12);
    }

    /** a mapper's second post-estimation result as the reducer reads it: weighted count, sigma */
    private static SVMPostEstimationSecondResult sigmaResult(double weight, double sigma) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeDouble(weight);
        out.writeDouble(sigma);
        SVMPostEstimationSecondResult r = new SVMPostEstimationSecondResult();
        r.readObject(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return r;
    }

    @Test
    void mappersWithNoResidualInTheWindowLeaveTheSigmaOfTheOthers() throws IOException {
        SVMPostEstimationSecondResult merged = sigmaResult(0, 0);
        merged.merge(sigmaResult(0, 0));
        merged.merge(sigmaResult(3, 2.0));
        merged.merge(sigmaResult(1, 4.0));
        assertEquals(2.5, merged.getSigma(), 1e-12);
        assertEquals(4, merged.getWeightedCount(), 0);
    }
}
