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
 * (u, v on a 3 x 3 grid) on 1 to 3 random days of each month of 2021, none at (2, 1) in May.
 */
class StemdpJobTest {
    @TempDir
    File dir;

    private File run(String id, String data, String params, String... container) throws IOException {
        File out = new File(dir, id);
        List<String> args = new ArrayList<String>(List.of("stemdp", id, "--data", data, "--params", params));
        if (container.length > 0) {
            args.addAll(List.of("--container", container[0]));
        }
        args.addAll(List.of("--out", out.getPath()));
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static List<String[]> rows(File f) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            rows.add(line.split(",", -1));
        }
        return rows;
    }

    @Test
    void readingsBecomeOneRecordPerLocationAndMonth() throws IOException {
        File out = run("dp", "examples/stemdp/readings.csv", "examples/stemdp/regular.json");
        List<String[]> grid = rows(new File(out, "_regularOutputRecordChannel.csv"));
        assertEquals("date,u,v,x,y,t", String.join(",", grid.get(0)));
        assertEquals(9 * 12, grid.size() - 1);
        // the mean of y over the readings of each location and month, apart
        Map<String, double[]> sums = new HashMap<String, double[]>();
        for (String[] r : rows(new File("examples/stemdp/readings.csv")).subList(1, 210)) {
            String key = r[1] + "," + r[2] + "," + Integer.parseInt(r[0].substring(5, 7));
            double[] s = sums.computeIfAbsent(key, k -> new double[2]);
            s[0] += Double.parseDouble(r[4]);
            s[1]++;
        }
        for (String[] r : grid.subList(1, grid.size())) {
            double[] s = sums.get(r[1] + "," + r[2] + "," + r[5]);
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
        File scored = run("scoring", write("new.csv", "date,u,v,x\n2022-01-15,0,0,2\n2021-06-30,2,2,3\n").getPath(),
                write("empty.json", "{}").getPath(), new File(out, "TimeIndexGenerationRule.zip").getPath());
        List<String[]> indexed = rows(new File(scored, "new.csv.csv"));
        assertEquals("13", indexed.get(1)[4]);
        assertEquals("6", indexed.get(2)[4]);
    }

    @Test
    void aTimeFieldThatHoldsNoDatesIsRefused() throws IOException {
        File params = write("bad.json", "{\"regularData\": {\"targetField\": \"y\", \"coordinatesFieldList\": [\"u\", \"v\"],"
                + " \"timeField\": \"x\"}, \"inputInterval\": \"MONTH\"}");
        LocException e = assertThrows(LocException.class,
                () -> run("dp", "examples/stemdp/readings.csv", params.getPath()));
        assertTrue(e.getMessage().contains("The field x is not a date/time field."), e.getMessage());
    }
}
