/*
 * End-to-end tests for the TSDP job, run through DirectorRunnerMain. Each run writes a parameter
 * file into the JUnit temporary directory: the example ts/tsdp.json with the test's extra JSON
 * members spliced in before its closing brace. The tests then check the series CSV, the
 * TSDPOutput.json and data-quality entries in the output containers, or the exception the run
 * throws. The run overloads, series and column share only that directory. convertorTimes instead
 * packs a hand-written TSDPOutput.json into a zip and runs the tsdp/convertor job on it, so
 * convertor cases need no TSDP run first.
 */
package com.qualara.ac.tsdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.actimeseries.meta.TSDPOutput;
import com.qualara.ac.descriptives.JobRun;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TSDP job through the program's start on examples/ts/sales.csv (two regions, 36 monthly sales
 * values each, with a trend and a yearly pattern).
 */
class TSDPJobTest {

    /**
     * JUnit creates a new directory for each test, so the parameter, data and output files of one
     * test never meet those of another.
     */
    @TempDir
    File dir;

    /** Runs tsdp/tsdp on data with the example parameters, changed by the extra JSON members. */
    private File run(File data, String extra) throws IOException {
        // With no options the output lands in dir/outtsdp0.
        return run("tsdp", data, extra);
    }

    /** As above, running tsdp/id with the start's further options. */
    private File run(String id, File data, String extra, String... options) throws IOException {
        String params = JobRun.example("ts/tsdp.json").trim();
        // This assumes the trimmed example is a single object ending in "}". For example, extra
        // "\"exportQuality\": true" turns {...} into {..., "exportQuality": true}. An empty extra
        // leaves the example alone, because appending ", }" would not be valid JSON.
        if (!extra.isEmpty())
            params = params.substring(0, params.length() - 1) + ", " + extra + "}";
        // The name is the same on every call, so a second run in the same test overwrites the
        // first run's parameters.
        File json = new File(dir, "tsdp.json");
        Files.write(json.toPath(), params.getBytes(StandardCharsets.UTF_8));
        // The directory name joins the id and the option count, e.g. outtsdp0, outtsdp_0 and
        // outtsdp2 for the three runs of the quality test, so those runs keep apart; two runs with
        // the same id and count share one directory.
        File out = new File(dir, "out" + id + options.length);
        // The job group and director id come first, then --data, --params and --out; any further
        // options such as --spark follow.
        List<String> args = new ArrayList<String>(Arrays.asList("tsdp", id, "--data", data.getPath(), "--params",
                json.getPath(), "--out", out.getPath()));
        args.addAll(Arrays.asList(options));
        // Console output goes into a buffer that is thrown away, so failures show only as
        // exceptions from run, which the date test relies on.
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    /** The values of each series written, one array per row. */
    private static List<double[]> series(File out) throws IOException {
        List<double[]> result = new ArrayList<double[]>();
        // The file holds a header line and then one line per series.
        List<String> lines = Files.readAllLines(new File(out, "redDataRecordChannel.csv").toPath());
        assertEquals("region,metric,values", lines.get(0));
        for (String line : lines.subList(1, lines.size())) {
            // The values field is quoted and split on semicolons: the text between the first and
            // last double quote, e.g. "1.0;2.5", becomes {1.0, 2.5}.
            String[] values = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"')).split(";");
            double[] row = new double[values.length];
            for (int i = 0; i < values.length; i++)
                row[i] = Double.parseDouble(values[i]);
            result.add(row);
        }
        return result;
    }

    /**
     * Collects the last comma-separated field of every line that starts with the region and a
     * comma, in file order; the header never matches. The tests index the result by month, so the
     * input must list each region's months in date order.
     */
    private static double[] column(File csv, String region) throws IOException {
        List<Double> values = new ArrayList<Double>();
        for (String line : Files.readAllLines(csv.toPath()))
            if (line.startsWith(region + ","))
                values.add(Double.parseDouble(line.substring(line.lastIndexOf(',') + 1)));
        double[] result = new double[values.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = values.get(i);
        return result;
    }

    /** The times tsdp/convertor gives with examples/ts/convertor.json for a container holding this TSDPOutput.json. */
    private List<?> convertorTimes(String tsdpOutput) throws IOException {
        File zip = new File(dir, "in.zip");
        // The try block closes the zip before the convertor opens it, so the archive is complete
        // on disk.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(zip))) {
            out.putNextEntry(new java.util.zip.ZipEntry("TSDPOutput.json"));
            out.write(tsdpOutput.getBytes(StandardCharsets.UTF_8));
        }
        File out = new File(dir, "times");
        DirectorRunnerMain.run(new String[] { "tsdp", "convertor", "--container", zip.getPath(), "--params",
                "examples/ts/convertor.json", "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        // Reads TIME_POINTS.json from the convertor's JSON.zip and returns only its timePoints
        // array.
        return (List<?>) com.ibm.json.java.JSONObject.parse(JobRun.entry(new File(out, "JSON.zip"), "TIME_POINTS.json"))
                .get("timePoints");
    }

    @Test
    void buildsOneMonthlySeriesPerRegionAndDescribesThemInTheOutputContainer() throws IOException {
        // The path is relative, so the tests expect the project root as the working directory.
        File data = new File("examples/ts/sales.csv");
        File out = run(data, "");
        List<double[]> series = series(out);
        assertEquals(2, series.size());
        double[] north = column(data, "North");
        // Series 0 is North, matched value by value against the raw input to within 1e-9.
        assertEquals(36, series.get(0).length);
        for (int i = 0; i < 36; i++)
            assertEquals(north[i], series.get(0)[i], 1e-9);
        TSDPOutput output = new TSDPOutput(new ByteArrayInputStream(
                JobRun.entry(new File(out, "JSON.zip"), "TSDPOutput.json").getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, output.getNumberOfSeries());
        // A period of 12 fits monthly data with a yearly pattern.
        assertEquals(12, output.getPeriod());
        assertEquals("[region]", output.getDimFields().toString());
        assertEquals("values", output.getValueField());
        assertEquals(36, output.getDateTimeConvertor().getNumOfPoints());
    }

    @Test
    void minutelyInputEverySixtyMinutesGivesHourlySeries() throws IOException {
        File hourly = new File(dir, "hourly.csv");
        List<String> lines = new ArrayList<String>(Arrays.asList("region,date,sales"));
        for (String region : new String[] { "North", "South" })
            for (int h = 0; h < 24; h++)
                lines.add(region + String.format(",2024-01-01 %02d:00:00,", h) + (100 + h));
        Files.write(hourly.toPath(), lines);
        List<double[]> series = series(run(hourly,
                "\"inputInterval\": \"MINUTE\", \"increments\": 60, \"outputInterval\": \"HOUR\""));
        assertEquals(2, series.size());
        assertEquals(24, series.get(0).length);
        // South's last hour is h = 23, so 100 + 23 = 123; each hour has exactly one record, so the
        // value passes through unchanged.
        assertEquals(123, series.get(1)[23], 1e-9);
    }

    @Test
    void aMissingMonthIsInterpolatedAlongTheYearlyPeriodAndQuartersAreSummed() throws IOException {
        File data = new File("examples/ts/sales.csv");
        File gap = new File(dir, "gap.csv");
        List<String> lines = new ArrayList<String>(Files.readAllLines(data.toPath()));
        // The data start in January 2021, so May 2021 is index 4 of the North series; May 2022 and
        // May 2023 are indexes 16 and 28.
        lines.removeIf(l -> l.startsWith("North,2021-05-01,"));
        Files.write(gap.toPath(), lines);
        double[] north = column(data, "North");
        // May 2021 has no May before it: the line through May 2022 and May 2023, extended back.
        double expected = north[28] + (north[16] - north[28]) * (4 - 28) / (16 - 28);
        // The factor is (4 - 28) / (16 - 28) = 2, so expected = north[28] + 2 * (north[16] -
        // north[28]) = 2 * north[16] - north[28].
        assertEquals(expected, series(run(gap, "")).get(0)[4], 1e-9);

        double[] quarters = series(run(data, "\"outputInterval\": \"QUARTER\", \"aggregationType\": {\"sales\": \"SUM\"}")).get(0);
        // 36 months give 36 / 3 = 12 quarters.
        assertEquals(12, quarters.length);
        // The last quarter is October to December 2023, indexes 33 to 35.
        assertEquals(north[33] + north[34] + north[35], quarters[11], 1e-9);
    }

    /**
     * Two series come out, so neither region was filtered away.
     */
    @Test
    void aFilterEntryNamingOnlyTheDimensionKeepsAllItsValues() throws IOException {
        // A dimension given without values or excludes (as in TSDPParamParser's example) filters nothing.
        assertEquals(2, series(run(new File("examples/ts/sales.csv"),
                "\"seriesFilterList\": [[{\"dimension\": \"region\"}]]")).size());
    }

    @Test
    void exportQualityWritesTheQualityOfEachSeriesInProcessInOneComponentAndOnSpark() throws IOException {
        // North lacks three months (33 of 36 present), South has February 2023 twice.
        File gaps = new File(dir, "gaps.csv");
        List<String> lines = new ArrayList<String>(Files.readAllLines(new File("examples/ts/sales.csv").toPath()));
        lines.removeIf(l -> l.startsWith("North,2021-05-01,") || l.startsWith("North,2022-08-01,")
                || l.startsWith("North,2022-09-01,"));
        lines.add("South,2023-02-01,300.0");
        Files.write(gaps.toPath(), lines);
        // Three ways to run the job: tsdp in process, tsdp_, and tsdp on Spark with local[2].
        // copyOfRange passes the elements after the first as options.
        for (String[] how : new String[][] { { "tsdp" }, { "tsdp_" }, { "tsdp", "--spark", "local[2]" } }) {
            File zip = new File(run(how[0], gaps, "\"exportQuality\": true", Arrays.copyOfRange(how, 1, how.length)),
                    "TSDP_DataQuality.zip");
            // Entries are named by series index: _0_0 is North and _1_0 is South.
            com.ibm.json.java.JSONObject north = com.ibm.json.java.JSONObject.parse(JobRun.entry(zip, "_0_0.json"));
            com.ibm.json.java.JSONObject south = com.ibm.json.java.JSONObject.parse(JobRun.entry(zip, "_1_0.json"));
            // The message names the run mode, so a failure shows which mode broke.
            assertEquals(3.0, ((Number) north.get("numOfMissingValues")).doubleValue(), String.join(" ", how));
            // The score is present over expected months: 33 / 36 ≈ 0.9167.
            assertEquals(33.0 / 36, ((Number) north.get("qualityScore")).doubleValue(), 1e-12);
            assertEquals(0.0, ((Number) north.get("numOfDuplicateTimePoints")).doubleValue());
            assertEquals(1.0, ((Number) south.get("numOfDuplicateTimePoints")).doubleValue());
            assertEquals(0.0, ((Number) south.get("numOfMissingValues")).doubleValue());
        }
    }

    @Test
    void aDateFieldThatDoesNotParseEndsWithTheCodesMessage() throws IOException {
        File bad = new File(dir, "bad.csv");
        // Every occurrence is replaced, for both regions, with a date that does not parse.
        Files.write(bad.toPath(), new String(Files.readAllBytes(new File("examples/ts/sales.csv").toPath()),
                StandardCharsets.UTF_8).replace("2021-03-01", "2021-3-x").getBytes(StandardCharsets.UTF_8));
        LocException e = assertThrows(LocException.class, () -> run(bad, ""));
        assertTrue(e.getMessage().contains("INVALID_DATETIME_FIELD_STORAGE"), e.getMessage());
    }

    @Test
    void aNearlyConstantSeriesIsDroppedAlsoWhenAMonthIsMissing() throws IOException {
        // South alternates 100 and 100.05 (range over mean 0.0005, below the default 0.001) and
        // lacks June 2022.
        File flat = new File(dir, "flat.csv");
        List<String> lines = new ArrayList<String>();
        for (String l : Files.readAllLines(new File("examples/ts/sales.csv").toPath())) {
            if (l.startsWith("South,2022-06-01,"))
                continue;
            if (l.startsWith("South,"))
                l = l.substring(0, l.lastIndexOf(',') + 1) + (lines.size() % 2 == 0 ? "100.0" : "100.05");
            lines.add(l);
        }
        Files.write(flat.toPath(), lines);
        // Only North is left after the nearly constant South series is dropped.
        assertEquals(1, series(run(flat, "")).size());
    }

    @Test
    void theConvertorGivesTheTimesOfTheLastAndTheNextMonths() throws IOException {
        File tsdp = run(new File("examples/ts/sales.csv"), "");
        File out = new File(dir, "convertor");
        DirectorRunnerMain.run(new String[] { "tsdp", "convertor", "--container", new File(tsdp, "JSON.zip").getPath(),
                "--params", "examples/ts/convertor.json", "--out", out.getPath() },
                new PrintStream(new ByteArrayOutputStream()));
        com.ibm.json.java.JSONObject json = com.ibm.json.java.JSONObject.parse(
                JobRun.entry(new File(out, "JSON.zip"), "TIME_POINTS.json"));
        List<?> times = (List<?>) json.get("timePoints");
        List<?> future = (List<?>) json.get("futureFlags");
        assertEquals(6, times.size());
        for (int i = 0; i < 6; i++) {
            // startIndex -2 to endIndex 3 around the last observed month, December 2023.
            long expected = java.time.LocalDate.of(2023, 10, 1).plusMonths(i).toEpochDay() * 86400L;
            assertEquals(expected, ((Number) times.get(i)).doubleValue(), 1e-6);
            // Indexes 3 to 5, January to March 2024, lie after the last observed month and are
            // flagged as future.
            assertEquals(i > 2, future.get(i));
        }
    }

    @Test
    void theConvertorKeepsTheStartDayOfTheWeeks() throws IOException {
        // Weeks starting on Sunday, from 31 December 2023 to 10 March 2024.
        List<?> times = convertorTimes("{\"output\": {\"dateTimeConvertor\": {\"outputTimeInterval\": \"WEEK\", "
                + "\"outputConvertorSettings\": {\"startDayOfWeek\": \"SUNDAY\"}}}, "
                + "\"innerUsedInfo\": {\"startTime\": 1703980800, \"endTime\": 1710028800}}");
        // Expected are 25 February, 3 and 10 March (the last week), then three later Sundays; each
        // is compared as midnight UTC in epoch seconds.
        for (int i = 0; i < 6; i++)
            assertEquals(java.time.LocalDate.of(2024, 2, 25).plusWeeks(i).toEpochDay() * 86400L,
                    ((Number) times.get(i)).doubleValue(), 1e-6);
    }

    @Test
    void theConvertorStepsOneMinuteAtATimePastTheLastOfOverAMillionMinutes() throws IOException {
        // Every minute from 1 January 2022 to 2 December 2023 12:00, too many to map one by one.
        List<?> times = convertorTimes("{\"output\": {\"dateTimeConvertor\": {\"outputTimeInterval\": \"MINUTE\", "
                + "\"outputConvertorSettings\": {\"increments\": 1, \"daysPerWeek\": 7, \"startDayOfWeek\": \"MONDAY\", "
                + "\"numOfHoursPerDay\": 24, \"startHourOfDay\": 0}}}, "
                + "\"innerUsedInfo\": {\"startTime\": 1640995200, \"endTime\": 1701518400}}");
        // The expected value is endTime + (i - 2) * 60: two minutes before the last minute, the
        // last minute, and three minutes after it.
        for (int i = 0; i < 6; i++)
            assertEquals(1701518400.0 + (i - 2) * 60, ((Number) times.get(i)).doubleValue(), 1e-6);
    }
}
