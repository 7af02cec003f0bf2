package com.qualara.ac.scoring;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the scoring/scoring job through the program's start on a PMML text, a CSV text and JSON
 * parameters, and reads back the output records.
 */
final class ScoringRun {

    private ScoringRun() {
    }

    /** Wraps a DataDictionary and a model element into a PMML document. */
    static String pmml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PMML version=\"4.2\" xmlns=\"http://www.dmg.org/PMML-4_2\">"
                + "<Header/>" + body + "</PMML>";
    }

    /**
     * @return the rows of ScoringOutput.csv, the header first
     */
    static List<String[]> score(File dir, String pmml, String csv, String params) throws IOException {
        File model = new File(dir, "model.xml");
        File data = new File(dir, "data.csv");
        File json = new File(dir, "params.json");
        File out = new File(dir, "out");
        Files.write(model.toPath(), pmml.getBytes(StandardCharsets.UTF_8));
        Files.write(data.toPath(), csv.getBytes(StandardCharsets.UTF_8));
        Files.write(json.toPath(), params.getBytes(StandardCharsets.UTF_8));
        DirectorRunnerMain.run(new String[] { "scoring", "scoring", "--data", data.getPath(), "--container",
                model.getPath(), "--params", json.getPath(), "--out", out.getPath() },
                new PrintStream(new ByteArrayOutputStream()));
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(new File(out, "ScoringOutput.csv").toPath(), StandardCharsets.UTF_8)) {
            rows.add(split(line));
        }
        return rows;
    }

    /** Splits a CSV line; a quoted cell may hold commas. */
    private static String[] split(String line) {
        List<String> cells = new ArrayList<String>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                cells.add(cell.toString());
                cell.setLength(0);
            } else {
                cell.append(c);
            }
        }
        cells.add(cell.toString());
        return cells.toArray(new String[0]);
    }

    static double number(String cell) {
        return Double.parseDouble(cell);
    }
}
