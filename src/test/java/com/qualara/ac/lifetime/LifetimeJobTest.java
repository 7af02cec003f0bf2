package com.qualara.ac.lifetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lifetime jobs through the program's start on examples/lifetime/lifetimes.csv: 60 failure
 * times (44 events, 16 right censored, ties among both) with a covariate x. The reference values
 * of the parametric fits come from scipy (maximum likelihood with scipy.optimize on the same
 * file, see the README); the Kaplan-Meier survival is computed here by hand.
 */
class LifetimeJobTest {

    private static final String UNDECLARED =
            "\"definedStatus\": {\"Failure\": {\"points\": [7]}, \"RightCensored\": {\"points\": [8]}}";

    @TempDir
    File dir;

    @Test
    void kaplanMeierSurvivalAtEachEventTimeIsTheHandProduct() throws Exception {
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "km", LifetimeRun.example("km.json"));
        double[] times = LifetimeRun.reals(statXml, "time");
        String[] status = LifetimeRun.array(statXml, "status");
        double[] survival = LifetimeRun.reals(statXml, "survival");
        assertEquals(times.length + 1, survival.length);
        assertEquals(1.0, survival[0], 0.0);

        List<String[]> rows = LifetimeRun.rows(LifetimeRun.DATA);
        int checked = 0;
        for (int i = 0; i < times.length; i++) {
            if (!status[i].contains("Failure")) {
                continue;
            }
            assertEquals(handKaplanMeier(rows, times[i]), survival[i + 1], 1e-12, "S(" + times[i] + ")");
            checked++;
        }
        // 44 events at 37 distinct times
        assertEquals(37, checked);
    }

    /** The product over the distinct event times u <= t of 1 - d(u) / n(u). */
    static double handKaplanMeier(List<String[]> rows, double t) {
        java.util.TreeSet<Double> eventTimes = new java.util.TreeSet<Double>();
        for (String[] r : rows) {
            if (r[1].equals("1")) {
                eventTimes.add(Double.parseDouble(r[0]));
            }
        }
        double s = 1;
        for (double u : eventTimes.headSet(t, true)) {
            int atRisk = 0;
            int events = 0;
            for (String[] r : rows) {
                double time = Double.parseDouble(r[0]);
                if (time >= u) {
                    atRisk++;
                }
                if (time == u && r[1].equals("1")) {
                    events++;
                }
            }
            s *= 1 - (double) events / atRisk;
        }
        return s;
    }

    @Test
    void weibullFitMatchesAnIndependentMaximumLikelihoodFit() throws Exception {
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "paramdistfit", LifetimeRun.example("weibull.json"));
        // scipy: scale 7.870346, shape 1.462643
        assertEquals(7.870346, LifetimeRun.value(statXml, "Parameter", "scale"), 1e-3);
        assertEquals(1.462643, LifetimeRun.value(statXml, "Parameter", "shape"), 1e-3);
    }

    @Test
    void weibullRegressionOnOneCovariateMatchesAnIndependentFit() throws Exception {
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "prm", LifetimeRun.example("prm.json"));
        List<Double> estimates = LifetimeRun.estimates(statXml);
        // scipy: log T = b0 + b1 x + sigma W, W smallest extreme value
        assertEquals(3, estimates.size());
        assertEquals(1.475899, estimates.get(0), 1e-3);
        assertEquals(0.553389, estimates.get(1), 1e-3);
        assertEquals(0.601629, estimates.get(2), 1e-3);
        assertEquals(-125.773826, LifetimeRun.value(statXml, "Statistic", "LogLikeliHood"), 1e-3);
    }

    @Test
    void automaticDistributionChoosesTheSmallestAic() throws Exception {
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "prm",
                LifetimeRun.example("prm.json").replace("\"Weibull\"", "\"Auto\""));
        // Weibull has the largest likelihood of the four (scipy: lognormal -132.100971)
        assertTrue(statXml.contains("LogLikeliHood\" value=\"-132.100971"));
        List<Double> estimates = LifetimeRun.estimates(statXml);
        assertEquals(0.553389, estimates.get(1), 1e-3);
        assertEquals(-125.773826 * -2 + 6, LifetimeRun.value(statXml.substring(statXml.indexOf("isActive=\"true\"")),
                "Statistic", "AIC"), 1e-3);
    }

    @Test
    void statusValuesOutsideThoseDeclaredEndWithTheCodesMessage() throws Exception {
        String prm = LifetimeRun.example("prm.json").replaceAll("\"definedStatus\": \\{.*\\}\\},", UNDECLARED + ",");
        ACException e = assertThrows(ACException.class, () -> LifetimeRun.run(dir, LifetimeRun.DATA, "prm", prm));
        assertTrue(e.getMessage().contains("no record is valid"), e.getMessage());

        String pdf = LifetimeRun.example("weibull.json").replaceAll("\"definedStatus\": \\{.*\\}\\},", UNDECLARED + ",");
        e = assertThrows(ACException.class, () -> LifetimeRun.run(dir, LifetimeRun.DATA, "paramdistfit", pdf));
        assertTrue(e.getMessage().contains("no record is a failure"), e.getMessage());
    }
}
