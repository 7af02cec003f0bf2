/*
 * Builds a small three-series sample in memory and drives TCMModel directly, with no jobs or
 * files, fitting lag models by least squares and keeping or dropping predictors round by round. It
 * then checks the forecast interval helpers of TCMScoreUtils on their own. Each updateModel call
 * is one round: the first fits only the target's own lags, and each addPredictor followed by
 * updateModel tries one more candidate, so the tests call them in that order.
 */
package com.qualara.ac.tcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tcm.modeling.model.TCMModel;
import com.qualara.ac.tcm.modeling.model.TimeSeriesData;
import com.qualara.ac.tcm.modeling.mr.ArgMinParameter;
import com.qualara.ac.tcm.modeling.parameter.ComplexField;
import com.qualara.ac.tcm.modeling.parameter.Settings;
import com.qualara.ac.tcm.score.base.TCMScoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.math3.distribution.TDistribution;
import org.junit.jupiter.api.Test;

/**
 * The rules the temporal causal jobs rest on: the lag model fitted by least squares, the
 * Granger-style choice of the predictors, and the forecast intervals.
 */
class TemporalCausalRulesTest {

    /**
     * IDs in region-metric form: Y is the target, X acts on it two steps back, and NOISE is
     * unrelated to it.
     */
    static final FieldID Y = new FieldID("0-1");
    static final FieldID X = new FieldID("0-0");
    static final FieldID NOISE = new FieldID("0-2");
    static final int T = 60;
    static final int LAG = 2;

    /** y[t] = 5 + 0.5 x[t-2] + noise, x and the noise series independent. */
    static Map<FieldID, TimeSeriesData> data(double noiseSd) {
        // The fixed seed 7 makes the series identical on every run. The draws go x, the noise
        // series, then y's noise at each step, so reordering them changes every value.
        Random r = new Random(7);
        double[] x = new double[T];
        double[] y = new double[T];
        double[] z = new double[T];
        for (int t = 0; t < T; t++) {
            x[t] = 10 + 3 * r.nextGaussian();
            z[t] = 4 + r.nextGaussian();
            // Before t = 2 there is no x[t-2], so y takes 5 in its place, which is 0.5 times x's
            // mean of 10.
            y[t] = 5 + (t >= 2 ? 0.5 * x[t - 2] : 5) + noiseSd * r.nextGaussian();
        }
        Map<FieldID, TimeSeriesData> data = new HashMap<FieldID, TimeSeriesData>();
        data.put(Y, new TimeSeriesData(Y, y, LAG));
        data.put(X, new TimeSeriesData(X, x, LAG));
        data.put(NOISE, new TimeSeriesData(NOISE, z, LAG));
        return data;
    }

    static TCMModel model(Map<FieldID, TimeSeriesData> data) {
        Settings settings = new Settings();
        settings.setMaxLag(LAG);
        settings.setNumberOfTimePoints(T);
        settings.setNumberOfTimeSeries(3);
        settings.setMaxNumberOfPredictor(3);
        settings.setEpsilon(0.001);
        settings.setConfidenceLevel(0.95);
        List<FieldID> candidates = new ArrayList<FieldID>(Arrays.asList(X, NOISE));
        // Y is the target with no fixed predictors; X and NOISE are the candidates that the rounds
        // may add.
        ComplexField cf = new ComplexField(Y, new ArrayList<FieldID>(), candidates, null);
        return new TCMModel(settings, null, new ArgMinParameter(cf), data);
    }

    @Test
    void grangerChoiceKeepsTheCauseAndDropsTheNoise() {
        TCMModel m = model(data(0.5));
        m.updateModel();
        assertEquals(Arrays.asList(Y), m.getSelectedPredictorList());
        assertFalse(m.isModelComplete());

        m.addPredictor(X);
        m.updateModel();
        assertFalse(m.isModelComplete());
        assertEquals(Arrays.asList(Y, X), m.getSelectedPredictorList());

        m.addPredictor(NOISE);
        m.updateModel();
        // the noise does not Granger-cause y: it is removed and the model is complete
        assertTrue(m.isModelComplete());
        assertEquals(Arrays.asList(Y, X), m.getSelectedPredictorList());
        // the noise may not come back
        assertFalse(m.getModelParameter().isCandidatePredictor(NOISE));
    }

    @Test
    void lagCoefficientsLandOnTheLagThatActs() {
        TCMModel m = model(data(0.05));
        m.updateModel();
        m.addPredictor(X);
        m.updateModel();
        // gamma: own lags 1, 2, then x lags 1, 2; the data scale
        double[] gamma = m.getGamma();
        assertEquals(0.0, gamma[2], 0.02);
        assertEquals(0.5, gamma[3], 0.02);
        // y's mean is 10 and x's share is 0.5 * 10 = 5, so the intercept plus the own lags at y =
        // 10 must give the remaining 5.
        assertEquals(5, m.getIntercept() + gamma[0] * 10 + gamma[1] * 10, 1.0);
        // x's lags are significant together, y's own are not
        assertTrue(m.getFTestStatistics().get(1).getpValue() < 1e-6);
        assertTrue(m.getFTestStatistics().get(0).getpValue() > 0.05);
        // 60 points less 2 lost to the lags leave 58 rows; five estimates, the intercept and four
        // lag coefficients, leave 53.
        assertEquals(T - LAG - 5, (int) m.getDOF());
    }

    @Test
    void aRoundWithoutANewPredictorCompletesTheModel() {
        TCMModel m = model(data(0.5));
        m.updateModel();
        m.updateModel();
        assertTrue(m.isModelComplete());
    }

    @Test
    void forecastIntervalsUseStudentsTOfTheModelDegreesOfFreedom() {
        double q = new TDistribution(20).inverseCumulativeProbability(0.975);
        // The second argument is a variance: 4 gives a standard error of 2, so the bounds are 10 ±
        // q * 2.
        assertEquals(10 - q * 2, TCMScoreUtils.computeLowerInterVal(10, 4, 0.975, 20), 1e-9);
        assertEquals(10 + q * 2, TCMScoreUtils.computeUpperInterVal(10, 4, 0.975, 20), 1e-9);
        // no degrees of freedom: the normal quantile
        assertEquals(10 + 1.959964 * 2, TCMScoreUtils.computeUpperInterVal(10, 4, 0.975, 0), 1e-5);
    }
}
