package com.qualara.ac.lifetime;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a lifetime job (module lta) through the program's start on a CSV with the columns of
 * examples/lifetime/lifetimes.csv (time, status, x, group) and reads its StatXML.
 */
final class LifetimeRun {

    static final File DATA = new File("examples/lifetime/lifetimes.csv");
    static final File DATA_MODEL = new File("examples/lifetime/lifetimes-datamodel.xml");

    private LifetimeRun() {
    }

    /** Runs lta/id on data with the parameters (JSON text) and returns the StatXML text. */
    static String run(File dir, File data, String id, String params) throws IOException {
        return run(dir, data, id, params, "--datamodel", DATA_MODEL.getPath());
    }

    /** As above, with the data model of the CSV header unless more options name one. */
    static String run(File dir, File data, String id, String params, String... more) throws IOException {
        File json = new File(dir, id + "-params.json");
        Files.write(json.toPath(), params.getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, id + "-out");
        List<String> args = new ArrayList<String>(Arrays.asList("lta", id, "--data", data.getPath(), "--params",
                json.getPath(), "--out", out.getPath()));
        args.addAll(Arrays.asList(more));
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return JobRun.entry(new File(out, "StatXML.zip"), "StatXML.xml");
    }

    static String example(String name) throws IOException {
        return new String(Files.readAllBytes(new File("examples/lifetime", name).toPath()), StandardCharsets.UTF_8);
    }

    /** The values of the Statistic element with the given name holding an Array. */
    static String[] array(String statXml, String statistic) {
        Matcher m = Pattern.compile("<Statistic name=\"" + statistic + "\">\\s*<Array[^>]*>([^<]*)</Array>")
                .matcher(statXml);
        if (!m.find()) {
            throw new AssertionError("no statistic " + statistic);
        }
        return m.group(1).trim().split("\\s+");
    }

    static double[] reals(String statXml, String statistic) {
        String[] values = array(statXml, statistic);
        double[] result = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = Double.parseDouble(values[i]);
        }
        return result;
    }

    /** The value attribute of the first element with the given tag and name attribute. */
    static double value(String statXml, String tag, String name) {
        Matcher m = Pattern.compile("<" + tag + " name=\"" + name + "\" value=\"([^\"]*)\"").matcher(statXml);
        if (!m.find()) {
            throw new AssertionError("no " + tag + " " + name);
        }
        return Double.parseDouble(m.group(1));
    }

    /** The estimates of the ParameterStats elements of the active model, in order. */
    static List<Double> estimates(String statXml) {
        int active = statXml.indexOf("isActive=\"true\"");
        Matcher m = Pattern.compile("<ParameterStats paramName=\"[^\"]*\" estimate=\"([^\"]*)\"")
                .matcher(statXml.substring(active));
        List<Double> result = new ArrayList<Double>();
        while (m.find()) {
            result.add(Double.parseDouble(m.group(1)));
        }
        return result;
    }

    /** The rows of the CSV without its header. */
    static List<String[]> rows(File csv) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8);
        for (int i = 1; i < lines.size(); i++) {
            if (!lines.get(i).trim().isEmpty()) {
                rows.add(lines.get(i).split(","));
            }
        }
        return rows;
    }
}
