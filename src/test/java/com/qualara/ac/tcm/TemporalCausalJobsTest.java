/*
 * Runs the temporal causal modules end to end through DirectorRunnerMain and checks their outputs
 * against each other, against the example CSV and against sums recomputed from the model's own
 * coefficients. buildModel runs once for the class before any test: TSDP turns the CSV into a
 * binary series file and a JSON.zip, and the tcm build then makes TCMXML.zip from them. Those
 * static files feed every other test through runOnSeries and its container argument. Parameters
 * are written as JSON files into the shared temporary folder, and entry, values and numbers read
 * back zip entries, CSV list fields and numbers inside XML or JSON text.
 */
package com.qualara.ac.tcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.math3.distribution.TDistribution;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The temporal causal jobs through the program's start on examples/tcm/series.csv: two regions,
 * 48 months, Sales = 20 (North) or 10 (South) + 0.8 Ads of the month before + noise, Price
 * unrelated, North Sales of May 2023 raised by 12. The series come from TSDP, the model from
 * tcm/tcm; the other jobs use both.
 */
class TemporalCausalJobsTest {

    /**
     * Static, so one folder serves the whole class: the TSDP output and the model built in
     * buildModel stay in it for every test.
     */
    @TempDir
    static File dir;

    /**
     * Set by buildModel; runOnSeries passes it as the --data file of every series job.
     */
    static File series;
    /**
     * The TSDP output folder, whose JSON.zip is the metadata container for builds and
     * re-estimation; model below is the built TCMXML.zip that scoring and the analyses take as
     * their container.
     */
    static File tsdp;
    static File model;

    /**
     * Relative path, like every examples path here, so it resolves against the working directory
     * and the tests must run from the folder holding examples.
     */
    static final String SERIES_MODEL = "examples/tcm/series.xml";

    static File run(String module, String id, String params, String... extra) throws IOException {
        // The name joins module, id and the hash of the parameter text, so calls that repeat all
        // three reuse the same JSON file and output folder.
        File json = new File(dir, module + "-" + id + "-" + params.hashCode() + ".json");
        Files.write(json.toPath(), params.getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, json.getName() + "-out");
        List<String> args = new ArrayList<String>(Arrays.asList(module, id, "--params", json.getPath(), "--out",
                out.getPath()));
        args.addAll(Arrays.asList(extra));
        // Console output goes to a byte buffer that is never read, so only the status and any
        // thrown exception reach the test.
        int status = DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        assertEquals(0, status);
        return out;
    }

    static File runOnSeries(String module, String id, String params, File container, String... extra)
            throws IOException {
        // Data, data model and container come first and the caller's extra arguments follow, so a
        // second --container can be appended after the first.
        List<String> args = new ArrayList<String>(Arrays.asList("--data", series.getPath(), "--datamodel",
                SERIES_MODEL, "--container", container.getPath()));
        args.addAll(Arrays.asList(extra));
        return run(module, id, params, args.toArray(new String[0]));
    }

    static String example(String name) throws IOException {
        return new String(Files.readAllBytes(new File("examples/tcm", name).toPath()), StandardCharsets.UTF_8);
    }

    static String entry(File zip, String name) throws IOException {
        try (ZipFile z = new ZipFile(zip)) {
            ZipEntry e = z.getEntry(name);
            // Returns null when the zip has no such entry;
            // analysesFindThePlantedOutlierAndItsCause relies on this for the series that gets no
            // result.
            return e == null ? null : new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The values of the list field of a series row (region code, metric code) of a CSV output, or
     * of any CSV output in a folder.
     */
    static double[] values(File csv, int region, int metric) throws IOException {
        List<String> lines = new ArrayList<String>();
        // A folder is read as all of its .csv files in listing order, and the first matching row
        // over all of them wins.
        for (File f : csv.isDirectory() ? csv.listFiles((d, n) -> n.endsWith(".csv")) : new File[] { csv }) {
            lines.addAll(Files.readAllLines(f.toPath()));
        }
        for (String line : lines) {
            // Rows begin with the region code and the metric code; the trailing comma keeps a key
            // such as 0,1 from matching a row starting 0,10.
            if (line.startsWith(region + "," + metric + ",")) {
                // The list field is the text between the first and last double quote, split on
                // semicolons; limit -1 keeps trailing empty cells, so 1.5;;2 gives 1.5, NaN, 2,
                // and a trailing semicolon adds a final NaN.
                String[] cells = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).split(";", -1);
                double[] result = new double[cells.length];
                for (int i = 0; i < cells.length; i++) {
                    result[i] = cells[i].isEmpty() ? Double.NaN : Double.parseDouble(cells[i]);
                }
                return result;
            }
        }
        throw new IOException("no series " + region + "," + metric + " in " + csv);
    }

    static double[] numbers(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), regex);
        // Only the first match is used, and the test fails when there is none; group 1 is split on
        // commas and whitespace, so "0.02 0.79" gives 0.02 and 0.79.
        String[] parts = m.group(1).trim().split("[,\\s]+");
        double[] result = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Double.parseDouble(parts[i]);
        }
        return result;
    }

    @BeforeAll
    static void buildModel() throws IOException {
        // TSDP writes the series in asbf form; redDataRecordChannel.asbf becomes the series input
        // of every later job.
        tsdp = run("tsdp", "tsdp", example("tsdp.json"), "--data", "examples/tcm/series.csv", "--output-format", "asbf");
        series = new File(tsdp, "redDataRecordChannel.asbf");
        // The build reads the series together with TSDP's JSON.zip; its TCMXML.zip is the model
        // every later test scores or analyses.
        File out = runOnSeries("tcm", "tcm", example("build.json"), new File(tsdp, "JSON.zip"));
        model = new File(out, "TCMXML.zip");
    }

    @Test
    void buildFindsAdsAsTheCauseOfSalesWithLagOne() throws IOException {
        // series: 0-0 North Ads, 0-1 North Sales, 0-2 North Price, 1-x South
        String graph = entry(model, "TCMGraph.json");
        // Exact text: only Ads and Sales of both regions are kept, so neither Price series enters
        // the graph. The maps give indices into IDs, for example target 1 (0-1) has predictors 0
        // and 1, its region's Ads and its own lags.
        assertEquals("{\"IDs\":[\"0-0\",\"0-1\",\"1-0\",\"1-1\"],\"maxPredictorNum\":2,"
                + "\"targetPredictorIndexMap\":{\"1\":[0,1],\"3\":[2,3]},"
                + "\"predictorTargetIndexMap\":{\"0\":[1],\"1\":[1],\"2\":[3],\"3\":[3]}}", graph);
        for (String target : new String[] { "0-1", "1-1" }) {
            String xml = entry(model, target + ".xml");
            String ads = target.charAt(0) + "-0";
            // coefficients oldest lag first: lag 2, lag 1
            double[] b = numbers(xml, "<Predictor name=\"" + ads + "\"[^>]*><Coefficients><Array n=\"2\" type=\"real\">([^<]+)<");
            assertEquals(0.8, b[1], 0.05, target);
            assertEquals(0.0, b[0], 0.05, target);
            // the own lags stay, insignificant
            double[] own = numbers(xml, "<Predictor name=\"" + target + "\" sig=\"([^\"]+)\"");
            assertTrue(own[0] > 0.05, target);
        }
        // Ads, a predictor and no target, gets an AR model
        assertTrue(entry(model, "0-0.xml").contains("algorithmName=\"AR\""));
    }

    @Test
    void workersBuildTheSameModelDataParallel() throws IOException {
        // The replace changes the parameters only if build.json holds this exact text. The header
        // element is cut out before comparing, so only the model content has to agree.
        File out = runOnSeries("tcm", "tcm", example("build.json").replace("\"modelsPerJob\": 100",
                "\"modelsPerJob\": 100, \"parallelMode\": \"DATA_PARALLEL\""), new File(tsdp, "JSON.zip"));
        File workers = new File(out, "TCMXML.zip");
        for (String name : new String[] { "TCMGraph.json", "0-1.xml", "1-1.xml", "0-0.xml" }) {
            assertEquals(entry(model, name).replaceAll("<Header.*</Header>", ""),
                    entry(workers, name).replaceAll("<Header.*</Header>", ""), name);
        }
    }

    @Test
    void covarianceMatrixHoldsTheVariancesOfTheCoefficientsOnItsDiagonal() throws IOException {
        File out = runOnSeries("tcm", "tcm", example("build.json").replace("\"modelsPerJob\": 100",
                "\"modelsPerJob\": 100, \"exportCovarianceMatrix\": true"), new File(tsdp, "JSON.zip"));
        String xml = entry(new File(out, "TCMXML.zip"), "0-1.xml");
        // rows of the upper triangle: the intercept, then the lags of each predictor in the order
        // of its coefficients, so each row starts with the squared standard error of its estimate
        List<Double> variances = new ArrayList<Double>();
        // Expected diagonal in order: the intercept's variance first, then both entries of each
        // StdError array squared, in document order; a standard error of 0.1 gives 0.01.
        variances.add(Math.pow(numbers(xml, "<Intercept [^>]*stdError=\"([^\"]+)\"")[0], 2));
        Matcher stdErrors = Pattern.compile("<StdError><Array n=\"2\" type=\"real\">([^<]+)<").matcher(xml);
        while (stdErrors.find()) {
            for (String s : stdErrors.group(1).split(" ")) {
                variances.add(Math.pow(Double.parseDouble(s), 2));
            }
        }
        // Each Array after the PCovMatrix tag starts one row of the upper triangle, and [^ <]+
        // takes its first number, the diagonal element.
        Matcher rows = Pattern.compile("<Array n=\"\\d+\" type=\"real\">([^ <]+)")
                .matcher(xml.substring(xml.indexOf("<PCovMatrix>")));
        for (double variance : variances) {
            assertTrue(rows.find());
            // The tolerance is relative to the variance; the final assertFalse requires exactly
            // one matrix row per estimate.
            assertEquals(variance, Double.parseDouble(rows.group(1)), 1e-9 * variance);
        }
        assertFalse(rows.find());
    }

    @Test
    void scoreForecastsTheNextPeriodsWithIntervals() throws IOException {
        File out = runOnSeries("tcm", "score", example("score.json"), model);
        File csv = new File(out, "mapResultsChannel.csv");
        // metric codes of the output: 0 Sales_predicted, 1 Sales_LCI, 2 Sales_UCI; 48 + 3 points
        double[] predicted = values(csv, 0, 0);
        double[] lower = values(csv, 0, 1);
        double[] upper = values(csv, 0, 2);
        // 48 history months plus 3 forecast steps give 51 values, and the last history month
        // carries no predicted value.
        assertEquals(51, predicted.length);
        assertTrue(Double.isNaN(predicted[47]));

        // step 1 from the model and the history
        String xml = entry(model, "0-1.xml");
        double c = numbers(xml, "<Intercept value=\"([^\"]+)\"")[0];
        double[] own = numbers(xml, "<Predictor name=\"0-1\"[^>]*><Coefficients><Array n=\"2\" type=\"real\">([^<]+)<");
        double[] ads = numbers(xml, "<Predictor name=\"0-0\"[^>]*><Coefficients><Array n=\"2\" type=\"real\">([^<]+)<");
        double mse = numbers(xml, "name=\"meanSquaredError\" value=\"([^\"]+)\"")[0];
        double df = numbers(xml, "name=\"degreeOfFreedom\" value=\"([^\"]+)\"")[0];
        double[] salesHistory = north(1);
        double[] adsHistory = north(0);
        // Forecast for index 48: own[0] and ads[0] are the lag-2 coefficients applied to month 46,
        // and own[1] and ads[1] are the lag-1 coefficients applied to month 47.
        double step1 = c + own[0] * salesHistory[46] + own[1] * salesHistory[47] + ads[0] * adsHistory[46]
                + ads[1] * adsHistory[47];
        assertEquals(step1, predicted[48], 1e-9);
        // For a 95% interval the two-sided quantile is the 0.975 point of Student's t with the
        // model's degrees of freedom, and the half width is q times the root of the mean squared
        // error.
        double q = new TDistribution(df).inverseCumulativeProbability(0.975);
        assertEquals(step1 - q * Math.sqrt(mse), lower[48], 1e-6);
        assertEquals(step1 + q * Math.sqrt(mse), upper[48], 1e-6);
        // later steps use forecasts, so their intervals widen
        assertTrue(upper[50] - lower[50] > upper[48] - lower[48]);
    }

    @Test
    void reestimateAndFitGiveTheModelsAgainAndTheHistory() throws IOException {
        // The runner gets two --container options: the model from runOnSeries, then TSDP's
        // JSON.zip appended here for the re-estimation.
        File out = runOnSeries("tcm", "score", "{\"re-estimate\": true, \"forecast\": {\"doForecast\": true, "
                + "\"forecastSpan\": 2}, \"fit\": {\"doFit\": true, \"fitResidual\": true}}", model,
                "--container", new File(tsdp, "JSON.zip").getPath());
        // the same data give the same models
        File refit = new File(out, "TCMXML-reestimate.zip");
        assertEquals(entry(model, "0-1.xml").replaceAll("<Header.*</Header>", ""),
                entry(refit, "0-1.xml").replaceAll("<Header.*</Header>", ""));
        // metric codes: 0 Sales_predicted, 1 Sales_residual; the outlier month has the residual 64.04 - 56.01
        double[] fitted = values(new File(out, "mapResultsChannel.csv"), 0, 0);
        double[] residual = values(new File(out, "mapResultsChannel.csv"), 0, 1);
        // With two lags the first two months have no fit, so index 1 is NaN and index 2 is the
        // first fitted month.
        assertTrue(Double.isNaN(fitted[1]) && !Double.isNaN(fitted[2]));
        // The residual is observed minus fitted, checked at index 40, the planted outlier month.
        assertEquals(north(1)[40] - fitted[40], residual[40], 1e-9);
        assertEquals(8.03, residual[40], 0.01);
        // 48 months plus the forecast span of 2.
        assertEquals(50, fitted.length);
    }

    /** The history of North's series of one metric (0 Ads, 1 Sales) from the example CSV. */
    static double[] north(int metric) throws IOException {
        List<String> lines = Files.readAllLines(new File("examples/tcm/series.csv").toPath());
        double[] result = new double[48];
        for (int i = 0; i < 48; i++) {
            // Reads rows 1 to 48 after the header as North's months in order; column 2 + metric
            // holds Ads (2) or Sales (3).
            result[i] = Double.parseDouble(lines.get(1 + i).split(",")[2 + metric]);
        }
        return result;
    }

    @Test
    void scoringComponentGivesTheSameForecastsAsDatedRecords() throws IOException {
        // The scoring module takes the raw CSV and the model zip directly, without the TSDP series
        // file.
        File out = run("scoring", "scoring", example("scoring.json"),
                "--data", "examples/tcm/series.csv", "--container", model.getPath());
        List<String> rows = Files.readAllLines(new File(out, "ScoringOutput.csv").toPath());
        assertEquals("date,region,Sales_predicted,Sales_LCI,Sales_UCI", rows.get(0));
        // A header and six data rows; the last one must be South's, dated 2024-03-01, and it is
        // matched against index 50 (48 + 2) of the director's predicted series for region code 1.
        assertEquals(7, rows.size());
        File director = runOnSeries("tcm", "score", example("score.json"), model);
        double[] predicted = values(new File(director, "mapResultsChannel.csv"), 1, 0);
        String[] march = rows.get(6).split(",");
        assertEquals("2024-03-01", march[0]);
        assertEquals("South", march[1]);
        assertEquals(predicted[50], Double.parseDouble(march[2]), 1e-9);
    }

    @Test
    void arForecastsThePredictorsFromTheirOwnLags() throws IOException {
        File out = runOnSeries("tcm", "ar", example("ar.json"), model);
        File csv = new File(out, "AR_Forecast.csv");
        double[] history = values(csv, 0, 0);
        double[] predicted = values(csv, 0, 1);
        String xml = entry(model, "0-0.xml");
        double c = numbers(xml, "<Intercept value=\"([^\"]+)\"")[0];
        // The first Coefficients array of the Ads model holds its own two lags, lag 2 first.
        double[] b = numbers(xml, "<Coefficients><Array n=\"2\" type=\"real\">([^<]+)<");
        assertEquals(c + b[0] * history[46] + b[1] * history[47], predicted[48], 1e-9);
        // Step two feeds the first forecast back in: history[47] now takes the lag-2 coefficient
        // and predicted[48] the lag-1 coefficient.
        assertEquals(c + b[0] * history[47] + b[1] * predicted[48], predicted[49], 1e-9);
    }

    @Test
    void aOneLetterRegionNamesThatRegionOnlyInTheArAndScoreJobs() throws IOException {
        // the regions labelled N and S
        File labels = new File(dir, "n-s-regions.xml");
        // A copy of the series data model with the region labels N and S in place of North and
        // South.
        Files.write(labels.toPath(), example("series.xml").replace("\"North\"", "\"N\"").replace("\"South\"", "\"S\"")
                .getBytes(StandardCharsets.UTF_8));
        String[] data = { "--data", series.getPath(), "--datamodel", labels.getPath(), "--container" };
        // both targets named, so the model goes to its own folder
        File built = new File(run("tcm", "tcm", example("build.json").replace("[[\"\", \"Sales\"]]",
                "[[\"N\", \"Sales\"], [\"S\", \"Sales\"]]"), concat(data, new File(tsdp, "JSON.zip"))), "TCMXML.zip");
        // The example's empty region is swapped for N, so the Ads request names a single region
        // label.
        File ar = run("tcm", "ar", example("ar.json").replace("[\"\", \"Ads\"]", "[\"N\", \"Ads\"]"),
                concat(data, built));
        // the header, North's Ads and their forecast: "N" names one region, not any
        List<String> rows = Files.readAllLines(new File(ar, "AR_Forecast.csv").toPath());
        assertEquals(3, rows.size(), rows.toString());
        assertTrue(rows.get(1).startsWith("0,0,") && rows.get(2).startsWith("0,1,"), rows.toString());
        // replaceFirst inserts the fieldSetting key just after the opening brace of score.json,
        // naming N Sales as the only target; the brace is escaped because replaceFirst takes a
        // regex.
        File score = run("tcm", "score", example("score.json").replaceFirst("\\{", "{\"fieldSetting\": {\"fieldType\": "
                + "\"INCLUDED_TARGET_LIST\", \"fieldNameList\": {\"seriesIDList\": [[\"N\", \"Sales\"]]}},"),
                concat(data, built));
        // North Sales only: its predicted, lower and upper series
        rows = Files.readAllLines(new File(score, "mapResultsChannel.csv").toPath());
        // A header plus metric rows 0, 1 and 2, all of region code 0.
        assertEquals(4, rows.size(), rows.toString());
        for (String row : rows.subList(1, rows.size())) {
            assertTrue(row.startsWith("0,"), row);
        }
    }

    static String[] concat(String[] args, File container) {
        // The data arguments end with --container, so appending the path completes that option; a
        // new array is built and the input array is not changed.
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = container.getPath();
        return all;
    }

    @Test
    void analysesFindThePlantedOutlierAndItsCause() throws IOException {
        File od = runOnSeries("tcm", "od", example("od.json"), model);
        String result = entry(new File(od, "TCMAnalysis.zip"), "0-1.json");
        // May 2023, North Sales only
        assertTrue(result.contains("\"stdOutlierTimePoints\":[1682899200]"), result);
        // South Sales gets no result entry at all.
        assertEquals(null, entry(new File(od, "TCMAnalysis.zip"), "1-1.json"));

        File rca = runOnSeries("tcm", "rca", example("rca.json"), model);
        String causes = entry(new File(rca, "TCMAnalysis.zip"), "TCMAnalysis.json");
        assertTrue(causes.contains("\"stdOutlierTimePoints\":[1682899200]"), causes);
        // The root cause list opens with a North series, the region of the planted outlier.
        assertTrue(causes.contains("\"rootCauses\":[[[\"North\","), causes);

        File sa = runOnSeries("tcm", "sa", example("sa.json"), model);
        String scenario = entry(new File(sa, "TCMAnalysis.zip"), "TCMAnalysis.json");
        // Ads 70 instead of about 50: Sales about 20 + 0.8 * 70
        double[] values = numbers(scenario, "\"scenarioValues\":\\[\\[([^\\]]+)\\]");
        assertEquals(76, Arrays.stream(values).average().getAsDouble(), 3);

        File summary = run("tcm", "summary", example("summary.json"), "--container", model.getPath());
        // The summary reads only the model container; the exact JSON fixes the ranking, 1-1 before
        // 0-1.
        assertEquals("{\"topNModels\":{\"IDs\":[\"1-1\",\"0-1\"]}}",
                entry(new File(summary, "ModelsSummay.zip"), "modelSummary.json"));
    }

    @Test
    void hierarchicalModelBuildsAndScoresOneModelPerRegion() throws IOException {
        File input = new File(dir, "htcm-input.zip");
        // The hierarchical input is a zip of TSDP's metadata and the example hierarchy;
        // try-with-resources closes it, so the file is complete before the job reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(input))) {
            zip.putNextEntry(new ZipEntry("TSDPOutput.json"));
            zip.write(entry(new File(tsdp, "JSON.zip"), "TSDPOutput.json").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Hierarchy.json"));
            zip.write(example("Hierarchy.json").getBytes(StandardCharsets.UTF_8));
        }
        File out = runOnSeries("htcm", "htcm", example("htcm.json"), input);
        File htcm = new File(out, "HTCMOutput.zip");
        try (ZipFile z = new ZipFile(htcm)) {
            // One entry per segment, 0 and 1, beside the hierarchy.
            assertTrue(z.getEntry("0") != null && z.getEntry("1") != null && z.getEntry("Hierarchy.json") != null);
        }
        File scored = runOnSeries("htcm", "score", example("htcm-score.json"), htcm);
        // the score unpacks each segment's model as <segment>.zip in the working directory
        new File("0.zip").delete();
        new File("1.zip").delete();
        // scored is a folder, so values searches each CSV in it for each region's predicted
        // series.
        double[] north = values(scored, 0, 0);
        double[] south = values(scored, 1, 0);
        assertEquals(51, north.length);
        assertFalse(Double.isNaN(north[50]) || Double.isNaN(south[50]));
    }

    @Test
    void seriesTheDataLacksEndWithTheCodesMessage() throws IOException {
        File json = new File(dir, "profit.json");
        // Profit replaces Sales in the build parameters, naming a series the data do not hold.
        Files.write(json.toPath(), example("build.json").replace("\"Sales\"", "\"Profit\"").getBytes(StandardCharsets.UTF_8));
        try {
            // The runner is called directly, because run would assert status 0. The expected
            // failure is a RuntimeException, while the AssertionError of a run that succeeds is an
            // Error, escapes the catch and fails the test.
            DirectorRunnerMain.run(new String[] { "tcm", "tcm", "--data", series.getPath(), "--datamodel", SERIES_MODEL,
                    "--container", new File(tsdp, "JSON.zip").getPath(), "--params", json.getPath(), "--out",
                    new File(dir, "profit").getPath() }, new PrintStream(new ByteArrayOutputStream()));
            throw new AssertionError("no error");
        } catch (RuntimeException e) {
            assertEquals("AEQTC0034E NO_VALID_FIELD", e.getMessage());
        }
    }
}
