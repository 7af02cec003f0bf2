/*
 * Runs STC through DirectorRunnerMain on the example data and checks the clustering it writes.
 * Every location's cluster must follow its planted column group, and the fitted coefficients must
 * match the planted curves. The director and the component must give identical models, and asbf
 * output must not change the model. Runs with bad input or a map-only estimation step must refuse,
 * or write nothing. run builds the command line and returns the output folder; model checks the
 * location count in StatXML and returns the model JSON.
 */
package com.qualara.ac.stc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.json.JArray;
import com.qualara.json.JObject;
import com.qualara.json.JsonDeflater;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * STC from the start on examples/stc/stc.csv: 60 locations on a 10 x 6 grid at times 1..12, in
 * three groups of columns (x 0-3: 10 + 0.5t, x 4-6: 20 - 0.5t, x 7-9: 12 + 0.1(t - 6.5)^2) plus
 * spatially smoothed noise (sd 0.3).
 */
class STCJobTest {
    @TempDir
    File dir;

    private File run(String id, String params, String... more) throws IOException {
        // The folder name takes the id plus the count of extra arguments. The plain and asbf runs
        // of stc therefore write to stc0 and stc2 and do not overwrite each other.
        File out = new File(dir, id + more.length);
        List<String> args = new ArrayList<String>(Arrays.asList("stc", id, "--data", "examples/stc/stc.csv",
                "--params", params, "--out", out.getPath()));
        args.addAll(Arrays.asList(more));
        // Console output goes to a buffer that is never read.
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    private static String model(File out) throws IOException {
        try (ZipFile zip = new ZipFile(new File(out, "StatXML.zip"))) {
            // Every model read this way also asserts that StatXML reports 60 locations.
            assertTrue(new String(zip.getInputStream(zip.getEntry("StatXML.xml")).readAllBytes(),
                    StandardCharsets.UTF_8).contains("name=\"numOfLocations\" value=\"60\""));
            return new String(zip.getInputStream(zip.getEntry("Model_0.5.json")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void theDirectorAndTheComponentFindThePlantedGroups() throws IOException {
        String json = model(run("stc", "examples/stc/stc.json"));
        JObject model = new JsonDeflater().deflateObject(new java.io.StringReader(json));
        JArray locations = model.getArray("locations");
        assertEquals(60, locations.getSize());
        Map<Integer, Integer> clusterOfGroup = new HashMap<Integer, Integer>();
        for (int i = 0; i < locations.getSize(); i++) {
            JObject loc = locations.getObject(i);
            double x = loc.getDouble("x");
            // These bounds reproduce the three planted column groups x 0-3, 4-6 and 7-9.
            int group = x < 4 ? 0 : x < 7 ? 1 : 2;
            Integer cluster = loc.getInt("cluster");
            // computeIfAbsent stores the first cluster seen for a group, and every later location
            // of that group must carry the same cluster.
            assertEquals(cluster, clusterOfGroup.computeIfAbsent(group, g -> cluster), "location " + loc);
        }
        // Three distinct clusters mean no two groups were merged.
        assertEquals(3, new java.util.HashSet<Integer>(clusterOfGroup.values()).size());
        // level and slope on the time scaled to [-1, 1]: 10 + 0.5t = 13.25 + 2.75u
        JArray beta = model.getArray("clusters").getObject(clusterOfGroup.get(0) - 1).getArray("beta");
        assertEquals(13.25, beta.getDouble(0), 0.15);
        assertEquals(2.75, beta.getDouble(1), 0.15);
        assertEquals(0, beta.getDouble(2), 0.1);
        // 12 + 0.1(5.5u)^2 = 13.008 + 2.017 P2(u)
        beta = model.getArray("clusters").getObject(clusterOfGroup.get(2) - 1).getArray("beta");
        // 0.1 * 30.25 u^2 = 3.025 u^2 and u^2 = (2 P2 + 1) / 3, which gives 3.025 * 2 / 3 = 2.017
        // on P2 and adds 1.008 to the level.
        assertEquals(2.017, beta.getDouble(2), 0.1);

        // The stc_ component must give the same model JSON character for character.
        assertEquals(json, model(run("stc_", "examples/stc/stc.json")));
    }

    @Test
    void anAsbfRunWritesTheSerializedResultAndTheSameModel() throws IOException {
        File out = run("stc", "examples/stc/stc.json", "--output-format", "asbf");
        // The asbf output format must leave the model unchanged.
        assertEquals(model(run("stc", "examples/stc/stc.json")), model(out));
        assertTrue(new File(out, "stcmodelcontainer.zip").isFile());
        assertTrue(new File(out, "mapResultsChannel.asbf").length() > 10);
    }

    @Test
    void aLocationFieldTheDataLacksIsRefused() throws IOException {
        File params = new File(dir, "bad.json");
        // Location field w does not exist in the data, while x, sales and t do.
        Files.write(params.toPath(), "{\"targetField\": \"sales\", \"locationFieldList\": [\"x\", \"w\"], \"timeField\": [\"t\"]}"
                .getBytes(StandardCharsets.UTF_8));
        LocException e = assertThrows(LocException.class, () -> run("stc", params.getPath()));
        assertTrue(e.getMessage().endsWith("METADATA_VAR_IS_MISSING: w"), e.getMessage());
    }

    @Test
    void aRandomSeedOfOneIsTaken() throws IOException {
        File params = new File(dir, "seed.json");
        Files.write(params.toPath(), ("{\"targetField\": \"sales\", \"locationFieldList\": [\"x\", \"y\"], \"timeField\": [\"t\"],"
                + " \"numClusters\": 3, \"numNeighbors\": 4, \"numBasisPolynomials\": 2, \"randomSeed\": 1}").getBytes(StandardCharsets.UTF_8));
        // Passes if the run completes and its model reports 60 locations.
        model(run("stc", params.getPath()));
    }

    @Test
    void theReducerOfTheMapOnlyEstimationStepReducesNothing() throws IOException {
        // The mapper alone, with asbf output, writes mapResultsChannel.asbf, which becomes the
        // reducer's data.
        File mapped = new File(run("stc_mapper", "examples/stc/stc.json", "--output-format", "asbf"), "mapResultsChannel.asbf");
        File params = new File(dir, "estimation.json");
        String json = new String(Files.readAllBytes(new File("examples/stc/stc.json").toPath()), StandardCharsets.UTF_8).trim();
        // Drops the closing brace of the trimmed example JSON and appends jobType, so the file
        // must end with a brace.
        Files.write(params.toPath(), (json.substring(0, json.length() - 1) + ", \"jobType\": \"ESTIMATION\"}")
                .getBytes(StandardCharsets.UTF_8));
        File out = new File(dir, "reduced");
        DirectorRunnerMain.run(new String[] { "stc", "stc_reducer", "--data", mapped.getPath(), "--params", params.getPath(),
                "--out", out.getPath() }, new PrintStream(new ByteArrayOutputStream()));
        // With jobType ESTIMATION, the reducer writes no reduce result file.
        assertFalse(new File(out, "redResultsChannel.csv").exists());
    }
}
