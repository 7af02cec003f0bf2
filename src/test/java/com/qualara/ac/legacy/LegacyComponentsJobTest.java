/*
 * Runs each legacy cf_* component end to end through DirectorRunnerMain.run and then inspects the
 * folder it writes. The run helper writes a small CSV and a JSON parameter file into the JUnit
 * temporary folder. It builds the arguments as module, id, --data, --params and --out, followed by
 * one --container pair per container path. Most tests then open the written zip containers and
 * read their Execution.xml; the scoring test reads a CSV instead. Every run writes data.csv,
 * params.json and out in the same folder, so a second run in one test overwrites the inputs and
 * writes into the same output folder.
 */
package com.qualara.ac.legacy;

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
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy cf_* components run through the program's start on the stand-in component-framework
 * host: their records reach the host through the bridge and the containers they ask for come back
 * under their ids.
 */
class LegacyComponentsJobTest {
    @TempDir
    File dir;

    /**
     * Every record leaves one field empty except for opened, so age, income and region each have
     * exactly one missing value. The 43000 in record 4 has no decimal point.
     */
    static final String DATA = "id,age,income,region,opened\n" + "1,34,52000.5,North,2020-01-15\n"
            + "2,45,,South,2019-06-01\n" + "3,,61000.25,North,2021-03-20\n" + "4,29,43000,,2018-11-11\n";

    /**
     * Returns the output folder rather than a file. A call with no containers passes no
     * --container option at all.
     */
    private File run(String module, String id, String params, String... containers) throws IOException {
        File data = write("data.csv", DATA);
        File json = write("params.json", params);
        File out = new File(dir, "out");
        // The list is copied into an ArrayList because the list from Arrays.asList has a fixed
        // size and cannot take the container options appended below.
        List<String> args = new ArrayList<String>(Arrays.asList(module, id, "--data", data.getPath(), "--params",
                json.getPath(), "--out", out.getPath()));
        for (String container : containers) {
            args.add("--container");
            args.add(container);
        }
        // Whatever the runner prints goes to an in-memory stream that is never read, so only the
        // files in the output folder are checked.
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    private File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /**
     * Expects an entry named Execution.xml in the container zip and returns it as UTF-8 text; the
     * zip is closed after its bytes are read.
     */
    private static String execution(File container) throws IOException {
        try (ZipFile zip = new ZipFile(container)) {
            return new String(zip.getInputStream(zip.getEntry("Execution.xml")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void almBuildGivesItsFourContainersOverTheTranslatedRecords() throws IOException {
        File out = run("cf_alm", "alm", "{\"target\": \"income\", \"inputs\": [\"age\", \"region\"]}");
        // The container id doubles as the assertion message, so a failure names the missing zip.
        for (String id : new String[] { "PMML", "StatXML", "MergedXML", "AdpPMML" }) {
            assertTrue(new File(out, id + ".zip").isFile(), id);
        }
        // records="4" shows that all four CSV rows reached the host through the bridge.
        String report = execution(new File(out, "PMML.zip"));
        assertTrue(report.contains("records=\"4\""), report);
        assertTrue(report.contains("<execution module=\"cf_alm\" component=\"alm\">"), report);
        // A string value from params.json comes back as a parameter element holding a string
        // element.
        assertTrue(report.contains("<parameter name=\"target\"><string>income</string></parameter>"), report);
        // (34 + 45 + 29) / 3, the missing age left out; income 52000.5, 61000.25, 43000.
        assertTrue(report.contains("<Field name=\"age\" storage=\"integer\" valid=\"3\" missing=\"1\" min=\"29.0\" max=\"45.0\" mean=\"36.0\"/>"), report);
        // The mean is worked as (52000.5 + 61000.25 + 43000) / 3 = 156000.75 / 3 = 52000.25.
        assertTrue(report.contains("<Field name=\"income\" storage=\"real\" valid=\"3\" missing=\"1\" min=\"43000.0\" max=\"61000.25\" mean=\"52000.25\"/>"), report);
        // A string field reports only valid and missing counts, with no min, max or mean.
        assertTrue(report.contains("<Field name=\"region\" storage=\"string\" valid=\"3\" missing=\"1\"/>"), report);
        // Days since 1970: 2018-11-11 is 17846, 2021-03-20 is 18706.
        assertTrue(report.contains("<Field name=\"opened\" storage=\"date\" valid=\"4\" missing=\"0\" min=\"17846.0\" max=\"18706.0\""), report);
    }

    @Test
    void treeAndNeuralnetBuildsGiveTheContainersTheirSettingsName() throws IOException {
        File tree = run("cf_tree", "tree", "{\"target\": \"income\"}");
        assertEquals(Arrays.asList("PMML.zip", "StatXML.zip"), sorted(tree));
        // The output folder is reused by the next run, so these zips are deleted so that its
        // listing shows only the neural-network containers.
        new File(tree, "PMML.zip").delete();
        new File(tree, "StatXML.zip").delete();
        File net = run("cf_neuralnet", "neuralnet", "{\"target\": \"income\"}");
        assertEquals(Arrays.asList("PMML.zip", "SaveXML.zip", "StatXML.zip"), sorted(net));
        assertTrue(execution(new File(net, "SaveXML.zip")).contains("component=\"neuralnet\""));
    }

    /**
     * File.list gives no fixed order, so the names are sorted before comparison.
     */
    private static List<String> sorted(File folder) {
        List<String> names = new ArrayList<String>(Arrays.asList(folder.list()));
        java.util.Collections.sort(names);
        return names;
    }

    @Test
    void meReadsItsPmmlAndStatXmlInputContainers() throws IOException {
        File pmml = write("model.xml", "<PMML version=\"4.2\"><Header/></PMML>");
        File stat = write("stat.xml", "<StatXML><Model/></StatXML>");
        // The container paths are passed in this order, PMML first, and the report lists them as
        // InputPMML and InputStatXML.
        File out = run("cf_me", "me", "{}", pmml.getPath(), stat.getPath());
        String report = execution(new File(out, "StatXML.zip"));
        assertTrue(report.contains("<InputContainer id=\"InputPMML\""), report);
        assertTrue(report.contains("<InputContainer id=\"InputStatXML\""), report);
        // Without the StatXML container the run fails with a LocException whose message is checked
        // word for word.
        LocException e = assertThrows(LocException.class, () -> run("cf_me", "me", "{}", pmml.getPath()));
        assertEquals("No input container holds a StatXML document.", e.getMessage());
    }

    @Test
    void scoringGivesBackEachRecordThroughTheBridge() throws IOException {
        File pmml = write("model.xml", "<PMML version=\"4.2\"><Header/></PMML>");
        File out = run("cf_scoring", "scoring", "{}", pmml.getPath());
        // The records come back unchanged, except that the integer 43000 returns as 43000.0; empty
        // fields stay empty.
        assertEquals(Arrays.asList("id,age,income,region,opened", "1,34,52000.5,North,2020-01-15",
                "2,45,,South,2019-06-01", "3,,61000.25,North,2021-03-20", "4,29,43000.0,,2018-11-11"),
                Files.readAllLines(new File(out, "ScoringOutput.csv").toPath()));
    }
}
