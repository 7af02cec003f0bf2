/*
 * Runs the time-series pipeline end to end through DirectorRunnerMain. The tsdp job turns an
 * example CSV into a series folder holding redDataRecordChannel.csv and JSON.zip. The tsc jobs
 * (expert, es, arima, sa, score, reestimate) read that series with a data model, a parameter file
 * and containers, and write scoreRecordChannel.csv and PMML.zip. Each test builds a model first,
 * then passes the built PMML.zip back as a container to a later job, and compares forecasts or
 * PMML attributes with the builder's own or with independently computed numbers.
 */
package com.qualara.ac.tsc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The time-series modelling jobs through the program's start: TSDP turns the example CSVs into
 * series, the builders model them and write a model container, and scoring, scenario analysis and
 * re-estimation read it.
 */
class TimeSeriesJobTest {

    /**
     * Every job folder and every rewritten parameter file goes under this directory, and tsc names
     * its folders from the directory's entry count.
     */
    @TempDir
    File dir;

    /**
     * Appends --out itself, so callers pass only the module, id and inputs, and the returned
     * folder is where that job wrote.
     */
    private File run(String out, String... args) throws IOException {
        File folder = new File(dir, out);
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("--out", folder.getPath()));
        // Whatever the job prints goes to an in-memory stream that nothing reads, so failures
        // surface only as exceptions or as missing output files.
        DirectorRunnerMain.run(all.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return folder;
    }

    /** The TSDP output of a CSV: the series and the JSON container. */
    private File tsdp(String csv, String params) throws IOException {
        // The folder is named after the CSV's file name, so sales.csv and doubled.csv get separate
        // folders, while two runs on the same CSV name in one test would share one.
        return run("tsdp-" + new File(csv).getName(), "tsdp", "tsdp", "--data", csv, "--params", params);
    }

    /** Runs a tsc job on a TSDP output with the data model and the given containers. */
    private File tsc(String id, File series, String dataModel, String params, String... containers) throws IOException {
        // The data passed to tsc is always the series CSV that tsdp wrote, not the original
        // example CSV.
        List<String> args = new ArrayList<String>(Arrays.asList("tsc", id, "--data",
                new File(series, "redDataRecordChannel.csv").getPath(), "--datamodel", dataModel, "--params", params));
        // Each container gets its own --container flag, in the order the caller lists them.
        for (String c : containers)
            args.addAll(Arrays.asList("--container", c));
        // The suffix is the number of entries already in dir, so a second job with the same id
        // gets a new folder as long as each earlier run added an entry; with only the tsdp folder
        // present, the expert job writes to expert-1.
        return run(id + "-" + dir.list().length, args.toArray(new String[0]));
    }

    /** The last n values of each output series, by "region,metric". */
    private static Map<String, double[]> tail(File out, int n) throws IOException {
        // Insertion order keeps the series in the order of the output rows, although the tests
        // only look values up by key.
        Map<String, double[]> result = new LinkedHashMap<String, double[]>();
        List<String> lines = Files.readAllLines(new File(out, "scoreRecordChannel.csv").toPath());
        for (String line : lines.subList(1, lines.size())) {
            // The key is everything before the first comma followed by a quote, so a row such as
            // 0,2,"…" yields "0,2": region, then metric.
            String key = line.substring(0, line.indexOf(",\""));
            // The values sit between the first and last quote and are separated by semicolons; the
            // limit -1 keeps trailing empty entries, which would then fail to parse.
            String[] values = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).split(";", -1);
            double[] last = new double[n];
            for (int i = 0; i < n; i++)
                last[i] = Double.parseDouble(values[values.length - n + i]);
            result.put(key, last);
        }
        return result;
    }

    private static double attribute(String xml, String element, String name) {
        // Takes the first tag of that element in the text; requiring whitespace before the
        // attribute name stops alpha from matching the tail of a longer attribute name.
        Matcher m = Pattern.compile("<" + element + "[^>]*\\s" + name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(m.find(), element + " " + name);
        return Double.parseDouble(m.group(1));
    }

    @Test
    void theExpertModelsEachRegionAndForecastsTheNextSixMonthsWithIntervals() throws IOException {
        File series = tsdp("examples/ts/sales.csv", "examples/ts/tsdp.json");
        File out = tsc("expert", series, "examples/ts/series.xml", "examples/ts/expert.json",
                new File(series, "JSON.zip").getPath());
        Map<String, double[]> forecasts = tail(out, 6);
        // metric 0: the forecast, 1 and 2: its lower and upper 95% limits
        assertEquals(6, forecasts.size());
        for (String region : new String[] { "0", "1" }) {
            double[] value = forecasts.get(region + ",0");
            double[] lower = forecasts.get(region + ",1");
            double[] upper = forecasts.get(region + ",2");
            for (int h = 0; h < 6; h++) {
                assertTrue(lower[h] < value[h] && value[h] < upper[h]);
                // Interval widths must not shrink as the horizon grows; the 1e-9 allows for
                // rounding.
                if (h > 0)
                    assertTrue(upper[h] - lower[h] >= upper[h - 1] - lower[h - 1] - 1e-9);
            }
        }
        // North ended 2023 at 165.5 and rose about 25 a year with a summer peak
        assertTrue(forecasts.get("0,0")[3] > 175 && forecasts.get("0,0")[3] < 205, Arrays.toString(forecasts.get("0,0")));
        // The test reads only the entry named 1-0.xml and checks that it holds a TimeSeriesModel.
        String pmml = JobRun.entry(new File(out, "PMML.zip"), "1-0.xml");
        assertTrue(pmml.contains("<TimeSeriesModel functionName=\"timeSeries\""), pmml);

        // Scoring gets the built PMML.zip and the series' JSON.zip, and must reproduce every built
        // series to 1e-9.
        File scored = tsc("score", series, "examples/ts/series.xml", "examples/ts/score.json",
                new File(out, "PMML.zip").getPath(), new File(series, "JSON.zip").getPath());
        Map<String, double[]> again = tail(scored, 6);
        // Iterates over the built keys, so a series that scoring leaves out reaches
        // assertArrayEquals as null and fails.
        for (Map.Entry<String, double[]> one : forecasts.entrySet())
            assertArrayEquals(one.getValue(), again.get(one.getKey()), 1e-9);
    }

    @Test
    void severalKeptModelsGoOutWeightedAndScoreAsTheyWereBuilt() throws IOException {
        File series = tsdp("examples/ts/sales.csv", "examples/ts/tsdp.json");
        String json = new File(series, "JSON.zip").getPath();
        File params = new File(dir, "top.json");
        // The replaceFirst inserts the extra settings right after the example file's first opening
        // brace, so the rest of the example parameters stay as they are.
        Files.write(params.toPath(), JobRun.example("ts/expert.json").replaceFirst("\\{",
                "{ \"maxOutputModels\": 3, \"significantLevel\": 0.99, \"outputMiningModelsResult\": true,")
                .getBytes("UTF-8"));
        File out = tsc("expert", series, "examples/ts/series.xml", params.getPath(), json);
        String north = JobRun.entry(new File(out, "PMML.zip"), "0-0.xml");
        assertTrue(north.contains("<MiningModel") && north.contains("<Segment id=\"2\" weight=\"0.5\">"), north);
        Map<String, double[]> built = tail(out, 6);
        // the combination, then each model's forecast and limits: 9 series per region
        assertEquals(18, built.size());
        double[] combined = built.get("0,0");
        for (int h = 0; h < 6; h++)
            assertEquals(0.5 * built.get("0,3")[h] + 0.5 * built.get("0,6")[h], combined[h], 1e-9);
        File score = new File(dir, "score.json");
        // Scoring gets the same flag, so it writes all 18 series and each can be compared with the
        // build.
        Files.write(score.toPath(), JobRun.example("ts/score.json").replaceFirst("\\{",
                "{ \"outputMiningModelsResult\": true,").getBytes("UTF-8"));
        Map<String, double[]> scored = tail(tsc("score", series, "examples/ts/series.xml", score.getPath(),
                new File(out, "PMML.zip").getPath(), json), 6);
        for (Map.Entry<String, double[]> one : built.entrySet())
            assertArrayEquals(one.getValue(), scored.get(one.getKey()), 1e-9);
    }

    @Test
    void anExponentialSmoothingModelScoresThroughPmmlScoringWithTheSameForecasts() throws IOException {
        File series = tsdp("examples/ts/sales.csv", "examples/ts/tsdp.json");
        File out = tsc("es", series, "examples/ts/series.xml", "examples/ts/es.json",
                new File(series, "JSON.zip").getPath());
        File pmml = new File(dir, "south.xml");
        // One model's PMML is copied out of the zip as a plain file, because the generic scoring
        // job takes it directly as its container.
        Files.write(pmml.toPath(), JobRun.entry(new File(out, "PMML.zip"), "1-0.xml").getBytes("UTF-8"));
        File horizons = new File(dir, "h.csv");
        // The data is only a header and the horizons 1 to 6, one row per forecast step.
        Files.write(horizons.toPath(), "h\n1\n2\n3\n4\n5\n6\n".getBytes("UTF-8"));
        File scored = run("scoring", "scoring", "scoring", "--data", horizons.getPath(), "--container", pmml.getPath(),
                "--params", "examples/scoring.json");
        List<String> rows = Files.readAllLines(new File(scored, "ScoringOutput.csv").toPath());
        double[] expected = tail(out, 6).get("1,0");
        for (int h = 0; h < 6; h++)
            assertEquals(expected[h], Double.parseDouble(rows.get(h + 1)), 1e-9);
    }

    @Test
    void simpleSmoothingMatchesAnIndependentComputation() throws IOException {
        File series = tsdp("examples/ts/level.csv", "examples/ts/tsdp.json");
        File out = tsc("es", series, "examples/ts/level.xml", "examples/ts/level-es.json",
                new File(series, "JSON.zip").getPath());
        // scipy's bounded minimisation of the squared one-step errors (level starting at the
        // first value), the level after the last value and the variance SSE / (n - 1)
        String pmml = JobRun.entry(new File(out, "PMML.zip"), "0-0.xml");
        assertEquals(0.548190, attribute(pmml, "Level", "alpha"), 1e-3);
        assertEquals(57.652267, attribute(pmml, "Level", "smoothedValue"), 1e-3);
        // The three half-widths 3.8639, 4.4064 and 4.8890 equal 1.959964 σ √(1 + (h − 1)α²) with α
        // 0.5482: the squared ratios are 1, 1.30 and 1.60.
        double[] value = tail(out, 3).get("0,0");
        double[] lower = tail(out, 3).get("0,1");
        double[] upper = tail(out, 3).get("0,2");
        assertArrayEquals(new double[] { 57.652267, 57.652267, 57.652267 }, value, 1e-3);
        assertArrayEquals(new double[] { 53.788391, 53.245902, 52.763242 }, lower, 1e-3);
        assertArrayEquals(new double[] { 61.516144, 62.058633, 62.541293 }, upper, 1e-3);
    }

    @Test
    void predictorsEnterThroughTransferFunctionsAndScenariosChangeTheForecasts() throws IOException {
        File series = tsdp("examples/ts/adsales.csv", "examples/ts/adsales-tsdp.json");
        String json = new File(series, "JSON.zip").getPath();
        File expert = tsc("expert", series, "examples/ts/adsales.xml", "examples/ts/adsales-expert.json", json);
        // the data have sales = ... + 2 ads (North), 1.5 ads (South)
        String north = JobRun.entry(new File(expert, "PMML.zip"), "0-0.xml");
        // Reads the first NonseasonalFactor array inside a Numerator; the 0.3 tolerance allows for
        // estimation noise around the slope of 2 built into the data.
        Matcher omega = Pattern.compile("<Numerator><NonseasonalFactor[^>]*><Array[^>]*>([^<]*)<").matcher(north);
        assertTrue(omega.find(), north);
        assertEquals(2.0, Double.parseDouble(omega.group(1).trim()), 0.3);
        File tasks = new File(dir, "tasks.json");
        Files.write(tasks.toPath(), JobRun.example("ts/adsales-expert.json").replaceFirst("\\{",
                "{ \"parallelMode\": \"TASK_PARALLEL\",").getBytes("UTF-8"));
        // The task-parallel run is checked only for producing the same set of output series, not
        // the same values.
        assertEquals(tail(expert, 6).keySet(), tail(tsc("expert", series, "examples/ts/adsales.xml", tasks.getPath(),
                json), 6).keySet());

        File arima = tsc("arima", series, "examples/ts/adsales.xml", "examples/ts/adsales-arima.json", json);
        String model = JobRun.entry(new File(arima, "PMML.zip"), "0-0.xml");
        // Takes the first element whose maximumOrder is 2, and from its array takes the third
        // number as omega2.
        Matcher lags = Pattern.compile("maximumOrder=\"2\"><Array[^>]*>([^<]*)<").matcher(model);
        assertTrue(lags.find(), model);
        double omega2 = Double.parseDouble(lags.group(1).trim().split(" ")[2]);
        File sa = tsc("sa", series, "examples/ts/adsales.xml", "examples/ts/sa.json",
                new File(arima, "PMML.zip").getPath(), json);
        Map<String, double[]> out = tail(sa, 6);
        double[] raw = out.get("0,0");
        double[] scenario = out.get("0,1");
        // ads of July to November 2023 set to 30: only November (12.89) is still a lag of January
        assertEquals(omega2 * (30 - 12.89), scenario[0] - raw[0], 1e-6);
        for (int h = 1; h < 6; h++)
            assertEquals(raw[h], scenario[h], 1e-9);
    }

    @Test
    void reestimationEstimatesTheContainersModelsAgainOnNewData() throws IOException {
        File series = tsdp("examples/ts/sales.csv", "examples/ts/tsdp.json");
        File built = tsc("es", series, "examples/ts/series.xml", "examples/ts/es.json",
                new File(series, "JSON.zip").getPath());
        File doubled = new File(dir, "doubled.csv");
        List<String> lines = Files.readAllLines(new File("examples/ts/sales.csv").toPath());
        List<String> scaled = new ArrayList<String>(lines.subList(0, 1));
        for (String line : lines.subList(1, lines.size())) {
            // Only the last field of each data row is doubled, and the header is kept; a last
            // field of 120 becomes 240.0.
            int comma = line.lastIndexOf(',');
            scaled.add(line.substring(0, comma + 1) + 2 * Double.parseDouble(line.substring(comma + 1)));
        }
        Files.write(doubled.toPath(), scaled);
        // The new CSV goes through tsdp again, so the re-estimation reads series built the same
        // way as the originals.
        File newSeries = tsdp(doubled.getPath(), "examples/ts/tsdp.json");
        // Re-estimation gets the es build's PMML.zip together with the new data's JSON.zip.
        File again = tsc("reestimate", newSeries, "examples/ts/series.xml", "examples/ts/reestimate.json",
                new File(built, "PMML.zip").getPath(), new File(newSeries, "JSON.zip").getPath());
        // Holt-Winters with additive trend and season: the same weights, every state doubled
        String before = JobRun.entry(new File(built, "PMML.zip"), "0-0.xml");
        String after = JobRun.entry(new File(again, "PMML.zip"), "0-0.xml");
        assertTrue(after.contains("trend=\"additive\"") && after.contains("type=\"additive\""), after);
        assertEquals(attribute(before, "Level", "alpha"), attribute(after, "Level", "alpha"), 1e-4);
        assertEquals(2 * attribute(before, "Level", "smoothedValue"), attribute(after, "Level", "smoothedValue"), 1e-3);
        // Doubling the data doubles every one-step error and quadruples the SSE, so the same
        // weights still minimise it and every state and forecast doubles.
        assertArrayEquals(scale(tail(built, 6).get("0,0"), 2), tail(again, 6).get("0,0"), 1e-2);
    }

    /**
     * Works on a clone, so the array returned by tail stays as it was.
     */
    private static double[] scale(double[] values, double factor) {
        double[] result = values.clone();
        for (int i = 0; i < result.length; i++)
            result[i] *= factor;
        return result;
    }
}
