/*
 * Checks time-series internals directly, without the job runner. UniBuilder is given two simulated
 * series and must pick ARIMA for one and simple smoothing for the other. Smoothing and ARIMA
 * forecast states are given fixed parameters and states, and their forecasts and variances are
 * checked against hand-traced psi-weight sums. ESModel estimation is checked against a known
 * bounded optimum, and AMDiffNDelay is checked for where missing values spread.
 */
package com.qualara.ac.tsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.actimeseries.meta.FieldID;
import com.qualara.ac.tsc.forecast.ARMAForecastState;
import com.qualara.ac.tsc.forecast.ESForecastState;
import com.qualara.ac.tsc.forecast.TSFModel;
import com.qualara.ac.tsc.model.BFSharedConst.ESModelType;
import com.qualara.ac.tsc.model.CompStatus;
import com.qualara.ac.tsc.model.TSDataSeries;
import com.qualara.ac.tsc.model.TSDataSeriesArray;
import com.qualara.ac.tsc.model.TSSpan;
import com.qualara.ac.tsc.model.TSTransformSpec;
import com.qualara.ac.tsc.model.arima.AMDiffNDelay;
import com.qualara.ac.tsc.model.arima.AMModel;
import com.qualara.ac.tsc.model.builder.UniBuilder;
import com.qualara.ac.tsc.model.es.ESModel;
import com.qualara.ac.tsc.model.es.WIESSmState;
import com.qualara.ac.tsc.settings.ExpertSettings;
import com.qualara.ac.tsc.spec.AMModelSpec;
import com.qualara.ac.tsc.spec.ESModelSpec;
import java.util.Random;
import org.junit.jupiter.api.Test;

/**
 * The rules the modelling jobs rest on: which kind of model the expert chooses, and how forecasts
 * and their intervals follow from a model.
 */
class TimeSeriesModelsTest {

    /**
     * One field id serves both buildModel calls.
     */
    private static final FieldID SERIES = new FieldID(new int[] { 0, 0 });

    @Test
    void theExpertChoosesArimaForAnAutoregressiveSeriesAndSmoothingForAWanderingLevel() {
        // The fixed seed makes both series reproducible; they draw from one generator in turn, so
        // reordering the loops changes the level series.
        Random random = new Random(3);
        double[] ar = new double[60];
        double[] level = new double[60];
        double n = 0, l = 50;
        for (int t = 0; t < 60; t++) {
            // A first-order autoregression with coefficient 0.5 around 20.
            n = 0.5 * n + random.nextGaussian();
            ar[t] = 20 + n;
        }
        for (int t = 0; t < 60; t++) {
            // A random-walk level with step sd 0.8, observed with noise of sd 2: a local-level
            // series.
            l += 0.8 * random.nextGaussian();
            level[t] = l + 2 * random.nextGaussian();
        }
        ExpertSettings settings = new ExpertSettings();
        settings.setPeriod(12);
        UniBuilder builder = new UniBuilder(settings);
        TSFModel arModel = builder.buildModel(ar, SERIES)[0];
        assertTrue(arModel.GetForecastState() instanceof ARMAForecastState);
        // stationary: no differencing, a constant near the mean
        assertEquals(20, arModel.GetForecastState().GetParmVector()[0], 0.5);
        TSFModel levelModel = builder.buildModel(level, SERIES)[0];
        assertTrue(levelModel.GetForecastState() instanceof ESForecastState);
        assertEquals(ESModelType.kESSimple, ((ESModelSpec) levelModel.GetForecastState().GetModelSpec()).GetESModelType());
    }

    @Test
    void smoothingForecastsAndIntervalsFollowTheWeights() {
        ESModelSpec holt = ESModelSpec.MakeESModelSpec(ESModelType.kESHolt, 0, 0, null);
        // level 100, trend 5, alpha 0.5, gamma 0.2, error variance 4
        ESForecastState state = new ESForecastState(new TSSpan(0, 10), holt, new double[] { 0.5, 0.2, 4 },
                new double[0], new WIESSmState(100, 5, 0, null, 0, null));
        TSDataSeries forecasts = new TSDataSeries();
        TSDataSeries variance = new TSDataSeries();
        // Index 1 is horizon 2, so 100 + 2 × 5 = 110.
        state.Forecast(new TSDataSeriesArray(), 3, forecasts, variance);
        assertEquals(110, forecasts.get(1), 1e-12);
        // psi(j) = alpha (1 + j gamma): 4 (1 + 0.6^2 + 0.7^2)
        assertEquals(4 * 1.85, variance.get(2), 1e-12);
        double[] lower = new double[3];
        double[] upper = new double[3];
        new TSFModel(null, state).Forecast(new TSDataSeriesArray(), 3, 0.95, lower, upper);
        // 115 is 100 + 3 × 5, and 1.959964 is the 0.975 normal quantile for a 95% interval.
        assertEquals(115 - 1.959964 * Math.sqrt(4 * 1.85), lower[2], 1e-5);

        ESModelSpec seasonal = ESModelSpec.MakeESModelSpec(ESModelType.kESSeasonal, 4, 0, null);
        ESForecastState quarters = new ESForecastState(new TSSpan(0, 8), seasonal, new double[] { 0.4, 0.5, 1 },
                new double[0], new WIESSmState(10, 0, 2, new double[] { 1, -1, 3, -3 }, 0, null));
        quarters.Forecast(new TSDataSeriesArray(), 5, forecasts, variance);
        // the next point is third in the cycle; after a whole cycle psi gains delta (1 - alpha)
        assertEquals(13, forecasts.get(0), 1e-12);
        // The cycle continues 13, 7 from season values 3 and -3 on level 10, and horizon 5 comes
        // back to 13 after four steps.
        assertEquals(7, forecasts.get(1), 1e-12);
        assertEquals(13, forecasts.get(4), 1e-12);
        // psi is 0.4 for horizons 1 to 3 (0.16 each squared), and at horizon 4 it is 0.4 + 0.5 ×
        // 0.6 = 0.7.
        assertEquals(1 + 3 * 0.16 + 0.7 * 0.7, variance.get(4), 1e-12);
    }

    @Test
    void smoothingWeightsReachTheBoundedMinimumWhenTheBestOneLiesOnABound() {
        // 62 months whose Holt model has its best gamma on 0: a bounded minimisation of the squared
        // one-step errors over [0, 1]^2 (L-BFGS-B; a search over alpha at gamma 0 agrees) gives alpha
        // 0.712847 and SSE 238.8990, where stopping on the bound left alpha at 0.7466 (SSE 239.1006)
        double[] y = { 46.25, 45.23, 46.59, 48.75, 48.33, 44.91, 45.7, 48.24, 46.89, 43.95, 46.22, 47.8, 47.4, 49.49,
                48.63, 48.29, 50.55, 50.73, 50.67, 52.15, 50.32, 50.93, 53.4, 51.92, 51.1, 48.85, 52.71, 50.39, 50.34,
                53.39, 54.82, 52.49, 50.41, 51.7, 52.44, 49.57, 52.5, 50.54, 51.61, 48.43, 47.63, 49.6, 52.71, 51.11,
                50.03, 50.52, 47.63, 49.96, 47.96, 52.16, 53.54, 54.29, 52.72, 51.24, 49.28, 46.98, 47.16, 44.87,
                44.81, 41.17, 43.5, 46.1 };
        ESModel holt = new ESModel(ESModelType.kESHolt, 0, new TSTransformSpec());
        CompStatus status = new CompStatus();
        holt.Estimate(new TSDataSeries(y), new TSDataSeriesArray(), new TSSpan(0, y.length), false, new int[1], status);
        assertTrue(!status.IsError());
        assertEquals(0.712847, holt.GetParm(0), 1e-5);
        assertEquals(0.0, holt.GetParm(1), 0.0);
        // The reported error variance is SSE / (n − 2) here, 238.8990 / 60 ≈ 3.9817.
        assertEquals(238.8990, holt.GetErrorVariance() * (y.length - 2), 1e-3);
    }

    @Test
    void arimaForecastsRevertToTheMeanAndTheirVarianceAddsUpThePsiWeights() {
        // (1 - 0.6 B)(w - 10) = a, error variance 2, last noise value 5
        AMModelSpec ar1 = new AMModelSpec(1, 0, 0, 0, 0, 0, 0, true);
        double[] z = new double[3];
        double[] var = new double[3];
        AMModel.ForecastFrom(ar1, new double[] { 10, 0.6, 2 }, new double[] { 5 }, new double[] { 0 }, new double[0],
                null, 3, z, var);
        // The deviation 5 shrinks by 0.6 per step: 10 + 5 × 0.216 = 11.08.
        assertEquals(10 + 5 * 0.6 * 0.6 * 0.6, z[2], 1e-12);
        // psi_j = 0.6^j, so 2 × (1 + 0.36 + 0.1296) = 2.9792.
        assertEquals(2 * (1 + 0.36 + 0.1296), var[2], 1e-12);

        // (1 - B) z = (1 - 0.3 B) a: flat forecasts, variance 1 + (h - 1) 0.7^2
        AMModelSpec ima = new AMModelSpec(0, 1, 1, 0, 0, 0, 0, false);
        AMModel.ForecastFrom(ima, new double[] { 0.3, 1 }, new double[0], new double[] { 2 }, new double[] { 50 }, null,
                3, z, var);
        // The 2 and the 50 act as the last residual and the last value, as 50 − 0.3 × 2 = 49.4
        // shows.
        assertEquals(50 - 0.3 * 2, z[0], 1e-12);
        assertEquals(z[0], z[2], 1e-12);
        // Each later step adds psi = 1 − 0.3 = 0.7, so horizon 3 gives 1 + 2 × 0.49 = 1.98.
        assertEquals(1 + 2 * 0.49, var[2], 1e-12);
    }

    @Test
    void seasonalDifferencingLosesOnlyThePointsThatUseAMissingValue() {
        // (1 - B^4) z with z[6] missing: w[6] and w[10] need it, w[7] to w[9] do not
        double[] z = { 1, 2, 3, 4, 6, 8, Double.NaN, 9, 10, 13, 15, 16 };
        double[] w = new AMDiffNDelay(0, 1, 4, 0).Apply(z);
        // w[3] has no value four steps back, and w[6] = z[6] − z[2] and w[10] = z[10] − z[6] both
        // touch the NaN.
        assertTrue(Double.isNaN(w[3]) && Double.isNaN(w[6]) && Double.isNaN(w[10]));
        assertEquals(9 - 4, w[7], 0.0);
        assertEquals(10 - 6, w[8], 0.0);
        assertEquals(13 - 8, w[9], 0.0);
        assertEquals(16 - 9, w[11], 0.0);
    }
}
