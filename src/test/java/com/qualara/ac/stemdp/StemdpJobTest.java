/*
 * Runs the stemdp, regular and scoring directors end to end through DirectorRunnerMain and checks
 * the CSV files they write against values recomputed from the example inputs or against fixed
 * expected numbers. Each job writes into a folder under the per-test temporary directory, and its
 * console output is thrown away. run and joined build the command lines, rows reads an output back
 * as split fields, and column picks one field of one region's rows. The first test chains jobs:
 * the TimeIndexGenerationRule.zip written by the dp job is passed as the container of a later
 * scoring job, so that job must run after dp.
 */
package com.qualara.ac.stemdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * STEM data preparation from the start on examples/stemdp/readings.csv: readings at 9 locations
 * (u, v on a 3 x 3 grid) on 1 to 3 random days of each month of 2021, none at (2, 1) in May; and on
 * point occurrences with a layout of regions (examples/stemdp/*.json).
 */
class StemdpJobTest {
    /**
     * JUnit fills this with a fresh directory for each test, so outputs and the input files
     * written by write never carry over between tests.
     */
    @TempDir
    File dir;

    /**
     * The output folder is named after the director id, so two runs with the same id in one test
     * write into the same folder. Only the first container argument is used; any others are
     * ignored.
     */
    private File run(String id, String data, String params, String... container) throws IOException {
        File out = new File(dir, id);
        // Copied into an ArrayList because List.of is immutable and further arguments are appended
        // below.
        List<String> args = new ArrayList<String>(List.of("stemdp", id, "--data", data, "--params", params));
        if (container.length > 0) {
            args.addAll(List.of("--container", container[0]));
        }
        // The output folder goes last, after the optional container.
        args.addAll(List.of("--out", out.getPath()));
        // The PrintStream over a byte array discards the runner's console output, so failures
        // reach the test only as exceptions, such as the LocException checked in the last test.
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    /**
     * A job of dp on ESRI JSON examples (monthly.json: readings of regions A to D in 2021;
     * events.json: points with days; regions.json: the polygons of A to E): the rows of the joined
     * output, the header first. A name with a folder is a file of the test's own.
     */
    private List<String[]> joined(String params, String... data) throws IOException {
        // The folder name comes from the params file name, so kde.json and kde-default.json write
        // to kde.json-out and kde-default.json-out, which the default-measure test compares.
        File out = new File(dir, new File(params).getName() + "-out");
        // A params argument holding "/" is taken as a path; a bare name such as "count.json"
        // resolves to examples/stemdp/count.json.
        List<String> args = new ArrayList<String>(List.of("stemdp", "dp", "--format", "esridata_parser",
                "--params", params.contains("/") ? params : "examples/stemdp/" + params, "--out", out.getPath()));
        for (String d : data) {
            // Each data argument becomes one --data option, in the order given. For example,
            // "events" becomes examples/stemdp/events.json.
            args.addAll(List.of("--data", d.contains("/") ? d : "examples/stemdp/" + d + ".json"));
        }
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        // Only join.csv is read; other files the job writes are not checked here.
        return rows(new File(out, "join.csv"));
    }

    /**
     * The header row is skipped. Values come back in row order, and the list is empty when no row
     * has that region in its first field.
     */
    private static List<String> column(List<String[]> rows, String region, int column) {
        List<String> values = new ArrayList<String>();
        for (String[] r : rows.subList(1, rows.size())) {
            if (r[0].equals(region)) {
                values.add(r[column]);
            }
        }
        return values;
    }

    /**
     * The text is written as UTF-8, and any file of that name in the temporary directory is
     * replaced.
     */
    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static List<String[]> rows(File f) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            // The limit -1 keeps trailing empty fields, so a row whose last fields are blank still
            // has one entry per header column and indexing by column stays in range.
            rows.add(line.split(",", -1));
        }
        return rows;
    }

    @Test
    void readingsBecomeOneRecordPerLocationAndMonth() throws IOException {
        // The dp director turns the readings into a regular grid under regular.json.
        File out = run("dp", "examples/stemdp/readings.csv", "examples/stemdp/regular.json");
        List<String[]> grid = rows(new File(out, "_regularOutputRecordChannel.csv"));
        assertEquals("date,u,v,x,y,t", String.join(",", grid.get(0)));
        // 9 locations times 12 months gives 108 data rows after the header.
        assertEquals(9 * 12, grid.size() - 1);
        // the mean of y over the readings of each location and month, apart
        Map<String, double[]> sums = new HashMap<String, double[]>();
        // Rows 1 to 209 of readings.csv, which skips the header. The key is u, v and the month
        // read from characters 5 to 7 of the date: "2021-05-14" gives "05", which becomes 5.
        for (String[] r : rows(new File("examples/stemdp/readings.csv")).subList(1, 210)) {
            String key = r[1] + "," + r[2] + "," + Integer.parseInt(r[0].substring(5, 7));
            // s[0] holds the running sum of field 4 and s[1] the count of readings, so the mean is
            // s[0] / s[1].
            double[] s = sums.computeIfAbsent(key, k -> new double[2]);
            s[0] += Double.parseDouble(r[4]);
            s[1]++;
        }
        for (String[] r : grid.subList(1, grid.size())) {
            // The grid's key uses field 5, t, the month number, to match the month parsed above.
            double[] s = sums.get(r[1] + "," + r[2] + "," + r[5]);
            // A cell with no readings may only be (2, 1) in month 5, and its y must be left empty
            // rather than filled.
            if (s == null) {
                assertEquals("2,1,5", r[1] + "," + r[2] + "," + r[5]);
                assertEquals("", r[4]);
            } else {
                assertEquals(s[0] / s[1], Double.parseDouble(r[4]), 1e-9);
            }
        }
        // the other director gives the same grid; the rule it writes gives new records their month
        File regular = run("regular", "examples/stemdp/readings.csv", "examples/stemdp/regular.json");
        assertEquals(Files.readAllLines(new File(out, "_regularOutputRecordChannel.csv").toPath()),
                Files.readAllLines(new File(regular, "_regularOutputRecordChannel.csv").toPath()));
        // Two new records with no month column are scored by the rule from the dp job's container.
        // The params file is empty JSON, so the rule alone decides the index.
        File scored = run("scoring", write("new.csv", "date,u,v,x\n2022-01-15,0,0,2\n2021-06-30,2,2,3\n").getPath(),
                write("empty.json", "{}").getPath(), new File(out, "TimeIndexGenerationRule.zip").getPath());
        // The scoring output is named after the data file with ".csv" appended.
        List<String[]> indexed = rows(new File(scored, "new.csv.csv"));
        // Field 4 is the month index: 2022-01-15 gets 13 because January 2021 is 1, and the second
        // record, 2021-06-30, gets 6.
        assertEquals("13", indexed.get(1)[4]);
        assertEquals("6", indexed.get(2)[4]);
    }

    @Test
    void eventsAreCountedPerRegionAndMonth() throws IOException {
        // The monthly readings are joined with the event counts computed over the region polygons.
        List<String[]> rows = joined("count.json", "monthly", "events", "regions");
        assertEquals("region,t,events,area,cx,cy,director.input.2.region,u,v,date,pop,y,director.input.2.t",
                String.join(",", rows.get(0)));
        // 4 regions (E has no readings) x 12 months; counts by point in polygon apart in Python
        assertEquals(48, rows.size() - 1);
        // Field 2 holds the event counts, twelve for A, one per month in row order.
        assertEquals(List.of("1", "0", "18", "13", "12", "0", "1", "1", "1", "0", "0", "0"), column(rows, "A", 2));
        assertEquals(List.of("1", "1", "1", "0", "0", "0", "0", "1", "0", "2", "0", "1"), column(rows, "D", 2));
        // Fields 4, 5 and 3 of row 37 are cx, cy and area, in that order.
        assertEquals("26.666666666666668,15.0,75.0", String.join(",", rows.get(37)[4], rows.get(37)[5], rows.get(37)[3]));
    }

    @Test
    void eachCountedRegionKeepsItsOwnName() throws IOException {
        // The params are count.json with regionNames ["label"] added by plain text replacement. If
        // the searched text is not found verbatim, the params stay unchanged.
        File params = write("count-names.json", Files.readString(new File("examples/stemdp/count.json").toPath())
                .replace("\"exportedGeoID\": \"region\"}", "\"exportedGeoID\": \"region\", \"regionNames\": [\"label\"]}"));
        List<String[]> rows = joined(params.getPath(), "monthly", "events", "regions");
        assertEquals(48, rows.size() - 1);
        for (String[] r : rows.subList(1, rows.size())) {
            // With the label field exported, field 1 of each row is "region " followed by the
            // region id in field 0.
            assertEquals("region " + r[0], r[1]);
        }
    }

    @Test
    void kernelDensitiesAtTheRegionCentroids() throws IOException {
        List<String[]> rows = joined("kde.json", "monthly", "events", "regions");
        assertEquals("region,cx,cy,t,density,area,director.input.3.region,u,v,date,pop,y,director.input.3.t",
                String.join(",", rows.get(0)));
        // centroid of the L-shaped C; the mean quartic kernel of March's events within 6.75 of A's
        assertEquals("7.5,16.25,200.0", String.join(",", rows.get(25)[1], rows.get(25)[2], rows.get(25)[5]));
        // The tolerance of 1e-15 pins the density nearly to the last digit, so any change to the
        // kernel or its bandwidth shows up here.
        assertEquals(0.014662507675304923, Double.parseDouble(rows.get(3)[4]), 1e-15);
        // A zero density is written as exactly "0.0".
        assertEquals("0.0", rows.get(2)[4]);
    }

    @Test
    void anIntensityMeasureLeftOutIsTheKernelDensity() throws IOException {
        // The intensityMeasure entry is removed by text replacement to leave the measure to the
        // default.
        File params = write("kde-default.json", Files.readString(new File("examples/stemdp/kde.json").toPath())
                .replace("\"intensityMeasure\": \"KDE\", ", ""));
        joined(params.getPath(), "monthly", "events", "regions");
        joined("kde.json", "monthly", "events", "regions");
        // Both joins must match line for line; the two runs write to different folders, named
        // after their params files.
        assertEquals(Files.readAllLines(new File(dir, "kde.json-out/join.csv").toPath()),
                Files.readAllLines(new File(dir, "kde-default.json-out/join.csv").toPath()));
    }

    @Test
    void kernelDensitiesAtTheRegularPoints() throws IOException {
        // No regions file is given, so densities are taken at the regular points themselves.
        List<String[]> rows = joined("kde-points.json", "monthly", "events");
        // Fields 0, 1, 2 and 4 of row 2 are checked as text; field 3, the density, is checked
        // numerically below.
        assertEquals("20.0,5.0,2,B", String.join(",", rows.get(2)[0], rows.get(2)[1], rows.get(2)[2], rows.get(2)[4]));
        assertEquals(0.006365683900088147, Double.parseDouble(rows.get(2)[3]), 1e-15);
        assertEquals(48, rows.size() - 1);
    }

    @Test
    void regularReadingsGetTheirRegionsCentroidAndArea() throws IOException {
        List<String[]> rows = joined("regular-layout.json", "monthly", "regions");
        assertEquals("region,label,cx,cy,area,director.input.2.region,u,v,date,pop,y,t", String.join(",", rows.get(0)));
        assertEquals(48, rows.size() - 1);
        // The whole row is fixed, which pins the column order of the join as well as its values.
        assertEquals("C,region C,7.5,16.25,200.0,C,7.5,16.25,2021-01-15,119.49,15.096,1", String.join(",", rows.get(25)));
    }

    @Test
    void aRegionOfSeveralLinesHasTheCentroidOfTheLines() throws IOException {
        // The region file sits in its own folder, so its path holds a separator and joined uses it
        // unchanged.
        File lines = new File(dir, "lines");
        lines.mkdirs();
        // two lines of length 2 and 4 centred at (1, 0) and (10, 2)
        Files.write(new File(lines, "regions.json").toPath(), ("{\"geometryType\": \"esriGeometryPolyline\", \"fields\":"
                + " [{\"name\": \"region\", \"type\": \"esriFieldTypeString\"}, {\"name\": \"label\", \"type\": \"esriFieldTypeString\"}],"
                + " \"features\": [{\"attributes\": {\"region\": \"A\", \"label\": \"region A\"},"
                + " \"geometry\": {\"paths\": [[[0, 0], [2, 0]], [[10, 0], [10, 4]]]}}]}").getBytes(StandardCharsets.UTF_8));
        List<String[]> rows = joined("regular-layout.json", "monthly", new File(lines, "regions.json").getPath());
        // The centroid is weighted by line length: x = (2 * 1 + 4 * 10) / 6 = 7 and y = (2 * 0 + 4
        // * 2) / 6 = 4/3.
        assertEquals(7, Double.parseDouble(rows.get(1)[2]), 1e-12);
        assertEquals(4 / 3.0, Double.parseDouble(rows.get(1)[3]), 1e-12);
    }

    @Test
    void aTimeFieldThatHoldsNoDatesIsRefused() throws IOException {
        // The time field x names a field whose values are not dates.
        File params = write("bad.json", "{\"regularData\": {\"targetField\": \"y\", \"coordinatesFieldList\": [\"u\", \"v\"],"
                + " \"timeField\": \"x\"}, \"inputInterval\": \"MONTH\"}");
        LocException e = assertThrows(LocException.class,
                () -> run("dp", "examples/stemdp/readings.csv", params.getPath()));
        // Only part of the message is matched, and the full message is shown if the check fails.
        assertTrue(e.getMessage().contains("The field x is not a date/time field."), e.getMessage());
    }
}
