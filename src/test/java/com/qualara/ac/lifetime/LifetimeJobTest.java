/*
 * Runs the lifetime jobs km, paramdistfit and prm through LifetimeRun and compares their StatXML
 * with hand computations or independent reference fits. Each run takes the temporary folder, a
 * data file, a job name and JSON parameters, and returns the StatXML as a string. The reals,
 * array, value and estimates helpers pull numbers out of that text. Parameters come from the
 * example files, and single settings are changed by string replacement. Refused parameters or data
 * end in an ACException whose message is checked.
 */
package com.qualara.ac.lifetime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.ac.paramregresmodel.i18n.Messages;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    /**
     * Declares Failure and RightCensored by the codes 7 and 8; the test that uses it expects no
     * record of the data to match them.
     */
    private static final String UNDECLARED =
            "\"definedStatus\": {\"Failure\": {\"points\": [7]}, \"RightCensored\": {\"points\": [8]}}";

    @TempDir
    File dir;

    @Test
    void kaplanMeierSurvivalAtEachEventTimeIsTheHandProduct() throws Exception {
        // km.json declares status 0 as a single point; the second check swaps that point for a
        // range with only an upper bound.
        String points = LifetimeRun.example("km.json");
        checkKaplanMeier(points);
        // a range open below holds status 0 like the point does
        checkKaplanMeier(points.replace("{\"points\": [0]}", "{\"range\": {\"to\": 0}}"));
    }

    private void checkKaplanMeier(String params) throws Exception {
        // The four-argument form of run takes LifetimeRun.DATA; the other tests pass their own
        // file and an empty container array.
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "km", params);
        double[] times = LifetimeRun.reals(statXml, "time");
        String[] status = LifetimeRun.array(statXml, "status");
        double[] survival = LifetimeRun.reals(statXml, "survival");
        // survival[0] is the survival before the first time, and survival[i + 1] belongs to
        // times[i].
        assertEquals(times.length + 1, survival.length);
        assertEquals(1.0, survival[0], 0.0);

        List<String[]> rows = LifetimeRun.rows(LifetimeRun.DATA);
        int checked = 0;
        for (int i = 0; i < times.length; i++) {
            // Only event times are compared; rows whose status is censored are skipped.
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
        // Column 0 is the time and column 1 the status, where "1" is an event; the TreeSet keeps
        // each distinct event time once, in ascending order.
        java.util.TreeSet<Double> eventTimes = new java.util.TreeSet<Double>();
        for (String[] r : rows) {
            if (r[1].equals("1")) {
                eventTimes.add(Double.parseDouble(r[0]));
            }
        }
        double s = 1;
        // headSet(t, true) includes t itself, so S(t) already applies the factor for the events at
        // t.
        for (double u : eventTimes.headSet(t, true)) {
            int atRisk = 0;
            int events = 0;
            for (String[] r : rows) {
                double time = Double.parseDouble(r[0]);
                // Records ending exactly at u, censored ones included, are still at risk at u.
                // Among the times 2 (event), 2 (censored), 3 and 4, four are at risk at 2.
                if (time >= u) {
                    atRisk++;
                }
                if (time == u && r[1].equals("1")) {
                    events++;
                }
            }
            // atRisk is at least 1 here because the event at u is itself counted as at risk.
            s *= 1 - (double) events / atRisk;
        }
        return s;
    }

    @Test
    void lifeTableWithoutBinningTakesItsIntervalsFromTheData() throws Exception {
        // Removing maxTime and timeStep leaves the job to take its interval limits from the data.
        String params = LifetimeRun.example("lifetable.json").replace(", \"maxTime\": 25, \"timeStep\": 5", "");
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "km", params);
        double[] starts = LifetimeRun.reals(statXml, "intervals");
        double[] entering = LifetimeRun.reals(statXml, "entering");
        double[] events = LifetimeRun.reals(statXml, "events");
        double[] withdrew = LifetimeRun.reals(statXml, "withdrew");
        List<String[]> rows = LifetimeRun.rows(LifetimeRun.DATA);
        double max = 0;
        for (String[] r : rows) {
            max = Math.max(max, Double.parseDouble(r[0]));
        }
        // numCutpoints (20) intervals [start, next) of equal width up to the largest time, then one open
        assertEquals(21, starts.length);
        // left starts at the number of records and drops, interval by interval, by that interval's
        // events plus withdrawals.
        double left = rows.size();
        for (int i = 0; i < starts.length; i++) {
            // Start i is i × max / 20, so start 20 equals the largest time and the last interval
            // [max, ∞) holds it.
            assertEquals(i * max / 20, starts[i], 1e-9);
            double end = i + 1 < starts.length ? starts[i + 1] : Double.POSITIVE_INFINITY;
            int d = 0, w = 0;
            for (String[] r : rows) {
                double t = Double.parseDouble(r[0]);
                // Intervals are half open, so a time equal to the next start belongs to the next
                // interval.
                if (t >= starts[i] && t < end) {
                    d += r[1].equals("1") ? 1 : 0;
                    w += r[1].equals("1") ? 0 : 1;
                }
            }
            assertEquals(left, entering[i], 0.0, "entering " + i);
            assertEquals(d, events[i], 0.0, "events " + i);
            assertEquals(w, withdrew[i], 0.0, "withdrew " + i);
            left -= d + w;
        }
        // one of maxTime and timeStep alone is still refused
        ACException e = assertThrows(ACException.class, () -> LifetimeRun.run(dir, LifetimeRun.DATA, "km",
                params.replace("\"LIFETABLE\",", "\"LIFETABLE\", \"timeStep\": 5,")));
        assertTrue(e.getMessage().contains("maxTime and timeStep must both be given"), e.getMessage());
    }

    @Test
    void weibullFitMatchesAnIndependentMaximumLikelihoodFit() throws Exception {
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "paramdistfit", LifetimeRun.example("weibull.json"));
        // scipy: scale 7.870346, shape 1.462643
        assertEquals(7.870346, LifetimeRun.value(statXml, "Parameter", "scale"), 1e-3);
        assertEquals(1.462643, LifetimeRun.value(statXml, "Parameter", "shape"), 1e-3);
    }

    @Test
    void logNormalFitOfFailuresOnlyGivesMuTheStudentInterval() throws Exception {
        // distinct times 1, 2, 4, ..., 16: log times k ln 2, mean 2 ln 2, n-1 deviation ln 2 sqrt(2.5)
        File data = new File(dir, "failures.csv");
        // Every record is a failure; the parameters name only beginField and no status field.
        Files.write(data.toPath(), "time\n1\n2\n4\n8\n16\n".getBytes(StandardCharsets.UTF_8));
        String statXml = LifetimeRun.run(dir, data, "paramdistfit",
                "{\"beginField\": \"time\", \"Distribution\": \"LogNormal\", \"parameterEstimationMethod\": \"MLE\"}",
                new String[0]);
        // (?s) lets .* span newlines, so the regular expression captures the value, lower and
        // upper attributes of the mu parameter wherever they stand in the StatXML.
        String[] mu = statXml.replaceAll("(?s).*<Parameter name=\"mu\" value=\"([^\"]*)\" lower=\"([^\"]*)\""
                + " upper=\"([^\"]*)\".*", "$1 $2 $3").split(" ");
        // mu -/+ t(0.975, 4) s / sqrt(5), scipy: t(0.975, 4) = 2.776445105
        double half = 2.776445105 * Math.log(2) * Math.sqrt(2.5) / Math.sqrt(5);
        // The tolerance is 1e-12 because mu is exactly the mean of the log times.
        assertEquals(2 * Math.log(2), Double.parseDouble(mu[0]), 1e-12);
        assertEquals(2 * Math.log(2) - half, Double.parseDouble(mu[1]), 1e-8);
        assertEquals(2 * Math.log(2) + half, Double.parseDouble(mu[2]), 1e-8);
    }

    @Test
    void weibullRegressionOnOneCovariateMatchesAnIndependentFit() throws Exception {
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "prm", LifetimeRun.example("prm.json"));
        // The estimates come in the order intercept, coefficient of x, sigma.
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
        // Auto replaces the fixed Weibull so that the job fits each candidate distribution and
        // picks one.
        String statXml = LifetimeRun.run(dir, LifetimeRun.DATA, "prm",
                LifetimeRun.example("prm.json").replace("\"Weibull\"", "\"Auto\""));
        // Weibull has the largest likelihood of the four (scipy: lognormal -132.100971)
        assertTrue(statXml.contains("LogLikeliHood\" value=\"-132.100971"));
        List<Double> estimates = LifetimeRun.estimates(statXml);
        assertEquals(0.553389, estimates.get(1), 1e-3);
        // AIC = −2 LL + 2k with k = 3: 251.547652 + 6 = 257.547652. Reading from the first
        // isActive="true" picks up the chosen model's AIC rather than the first candidate's.
        assertEquals(-125.773826 * -2 + 6, LifetimeRun.value(statXml.substring(statXml.indexOf("isActive=\"true\"")),
                "Statistic", "AIC"), 1e-3);
    }

    @Test
    void recurrentEventsFrailtyRegressionMatchesAnIndependentFit() throws Exception {
        // examples/lifetime/recurrent.csv: 342 records of 100 subjects (242 events). A subject counts
        // up to its first event (66 have one); the 242 records after are dropped. scipy on the
        // gamma-frailty likelihood of those times; the log-likelihood is reported on the log-time
        // scale (scipy's -218.342231 plus 67.169866, the sum of the log event times).
        File data = new File("examples/lifetime/recurrent.csv");
        // The path is relative, so the test expects to run from the project folder.
        String statXml = LifetimeRun.run(dir, data, "prm", LifetimeRun.example("recurrent.json"), new String[0]);
        assertEquals(100, LifetimeRun.value(statXml, "Statistic", "totalSubCount"), 0);
        // The dropped count is matched as attribute text written as a real, 242.0.
        assertTrue(statXml.contains("droppedCount=\"242.0\""));
        List<Double> estimates = LifetimeRun.estimates(statXml);
        assertEquals(3, estimates.size());
        assertEquals(1.102190, estimates.get(0), 1e-4);
        assertEquals(0.949865, estimates.get(1), 1e-4);
        assertEquals(0.758277, estimates.get(2), 1e-4);
        // Only the first four decimals of theta's standard error are matched, as a text prefix.
        assertTrue(statXml.contains("stdError=\"0.3449"), "theta's standard error (scipy 0.344993)");
        // −218.342231 + 67.169866 = −151.172365.
        assertEquals(-151.172365, LifetimeRun.value(statXml, "Statistic", "LogLikeliHood"), 1e-5);

        // The Weibull fit adds a sigma, so a fourth estimate, theta, follows it.
        statXml = LifetimeRun.run(dir, data, "prm",
                LifetimeRun.example("recurrent.json").replace("\"Exponential\"", "\"Weibull\""), new String[0]);
        estimates = LifetimeRun.estimates(statXml);
        // scipy: b0, b1, sigma, theta
        assertEquals(0.801243, estimates.get(0), 1e-4);
        assertEquals(0.850822, estimates.get(1), 1e-4);
        assertEquals(0.875406, estimates.get(2), 1e-4);
        assertEquals(1.139151, estimates.get(3), 1e-4);
        assertEquals(-150.915073, LifetimeRun.value(statXml, "Statistic", "LogLikeliHood"), 1e-5);
    }

    @Test
    void statusValuesOutsideThoseDeclaredEndWithTheCodesMessage() throws Exception {
        // The greedy .* runs to the last }}, on the line, so the whole definedStatus object is
        // swapped for UNDECLARED.
        String prm = LifetimeRun.example("prm.json").replaceAll("\"definedStatus\": \\{.*\\}\\},", UNDECLARED + ",");
        ACException e = assertThrows(ACException.class, () -> LifetimeRun.run(dir, LifetimeRun.DATA, "prm", prm));
        // prm reports no valid record, while paramdistfit reports no failure, for the same
        // undeclared codes.
        assertTrue(e.getMessage().contains("no record is valid"), e.getMessage());

        String pdf = LifetimeRun.example("weibull.json").replaceAll("\"definedStatus\": \\{.*\\}\\},", UNDECLARED + ",");
        e = assertThrows(ACException.class, () -> LifetimeRun.run(dir, LifetimeRun.DATA, "paramdistfit", pdf));
        assertTrue(e.getMessage().contains("no record is a failure"), e.getMessage());
    }

    @Test
    void aSplitLineFieldThatIsNoPredictorEndsWithItsOwnMessage() throws Exception {
        // replaceFirst adds sepLineField at the start of the parameter object; group is not among
        // the predictors of prm.json.
        String prm = LifetimeRun.example("prm.json").replaceFirst("\\{", "{\"sepLineField\": \"group\", ");
        ACException e = assertThrows(ACException.class, () -> LifetimeRun.run(dir, LifetimeRun.DATA, "prm", prm));
        assertEquals("Parametric regression: the split line field must be a predictor.", e.getMessage());
        // Looking up a message by its own code gives back the same constant.
        assertEquals(Messages.RECORDS_OUT_OF_NUMBER, Messages.fromCode(Messages.RECORDS_OUT_OF_NUMBER.getCode()));
    }
}
