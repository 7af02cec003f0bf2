/*
 * Runs the two-step clustering job end to end and checks both its model and a scoring run that
 * uses that model. The first test trains into the temp directory and opens the ClusteringModel
 * inside PMML.zip. It recomputes the x mean of each group straight from the CSV and matches every
 * cluster to one of those means. It then feeds the same PMML.zip to the scoring job and checks
 * that each group lands in one cluster and that the three groups land in three different clusters.
 * The second test checks that naming an input field the data lacks fails with
 * METADATA_VAR_IS_MISSING.
 */
package com.qualara.ac.cluster;

import static com.qualara.ac.descriptives.JobRun.children;
import static com.qualara.ac.descriptives.JobRun.entry;
import static com.qualara.ac.descriptives.JobRun.xml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.accode.ACException;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

/**
 * cluster/twostep on examples/twostep.csv: 60 records in three groups of 20 (x, y around (0, 0),
 * (10, 0) and (5, 10), each group of one color). The model must hold the three groups, each with
 * the means of its records, and score them back to three distinct clusters.
 */
class TwoStepJobTest {

    @TempDir
    File dir;

    /**
     * Job output goes to an in-memory stream that is thrown away, so test logs stay quiet; the
     * second test relies on the job's failures escaping from this call.
     */
    static void run(String... args) {
        DirectorRunnerMain.run(args, new PrintStream(new ByteArrayOutputStream()));
    }

    @Test
    void findsTheThreeGroupsAndScoresThem() throws Exception {
        File out = new File(dir, "model");
        run("cluster", "twostep", "--data", "examples/twostep.csv", "--datamodel", "examples/twostep.xml",
                "--params", "examples/twostep.json", "--out", out.getPath());
        // The PMML sits as entry PMML.xml inside the zip, and only the first ClusteringModel
        // element is checked.
        Element model = children(xml(entry(new File(out, "PMML.zip"), "PMML.xml")), "ClusteringModel").get(0);
        assertEquals("distributionBased", model.getAttribute("modelClass"));

        // the means of x of each group, worked out from the records
        List<String> lines = Files.readAllLines(new File("examples/twostep.csv").toPath(), StandardCharsets.UTF_8);
        // Maps the value in column 1 to a pair {sum of x from column 2, record count};
        // computeIfAbsent starts each new group at {0, 0}, so 20 records whose x sums to 200 give
        // a mean of 10.
        Map<String, double[]> sums = new HashMap<String, double[]>();
        // subList(1, …) skips the header row.
        for (String line : lines.subList(1, lines.size())) {
            // A plain comma split, so the example CSV must hold no quoted commas.
            String[] f = line.split(",");
            double[] s = sums.computeIfAbsent(f[1], k -> new double[2]);
            s[0] += Double.parseDouble(f[2]);
            s[1]++;
        }
        Set<String> matched = new HashSet<String>();
        for (Element cluster : children(model, "Cluster")) {
            // Every cluster must hold exactly 20 records, the size of one group.
            assertEquals("20", cluster.getAttribute("size"));
            // Takes the first PartitionFieldStats of the cluster's Partition as x, so the test
            // depends on x being the first field written.
            Element x = children(children(cluster, "Partition").get(0), "PartitionFieldStats").get(0);
            double mean = Double.parseDouble(children(x, "NumericInfo").get(0).getAttribute("mean"));
            for (Map.Entry<String, double[]> group : sums.entrySet()) {
                // A cluster matches a group when the two means agree within 1e-9; a cluster whose
                // mean matches no group, or two clusters matching the same group, leaves fewer
                // than three entries in matched.
                if (Math.abs(group.getValue()[0] / group.getValue()[1] - mean) < 1e-9) {
                    matched.add(group.getKey());
                }
            }
        }
        assertEquals(3, matched.size());

        File params = new File(dir, "score.json");
        // The test later reads column 1 of the scored rows as the group and column 5 as the
        // assigned cluster, which depends on the input columns being written out ahead of the
        // prediction.
        Files.write(params.toPath(), "{\"isPrediction\": true, \"isOutputInputData\": true}".getBytes());
        File scored = new File(dir, "scored");
        run("scoring", "scoring", "--data", "examples/twostep.csv", "--datamodel", "examples/twostep.xml",
                "--container", new File(out, "PMML.zip").getPath(), "--params", params.getPath(), "--out",
                scored.getPath());
        Map<String, String> clusterOfGroup = new HashMap<String, String>();
        List<String> rows = Files.readAllLines(new File(scored, "ScoringOutput.csv").toPath());
        for (String row : rows.subList(1, rows.size())) {
            String[] f = row.split(",");
            // put returns the cluster already recorded for this group, so a different value means
            // the group was split.
            String old = clusterOfGroup.put(f[1], f[5]);
            assertTrue(old == null || old.equals(f[5]), "group " + f[1] + " split over clusters");
        }
        // Three groups mapped to three distinct clusters, so no two groups were merged.
        assertEquals(3, new HashSet<String>(clusterOfGroup.values()).size());
    }

    @Test
    void aFieldTheDataLacksEndsWithTheMessage() throws Exception {
        File params = new File(dir, "bad.json");
        // No --datamodel is given here, and inputFieldList names a field the example data does not
        // hold.
        Files.write(params.toPath(), "{\"inputFieldList\": [\"x\", \"colour\"]}".getBytes());
        ACException e = assertThrows(ACException.class, () -> run("cluster", "twostep", "--data",
                "examples/twostep.csv", "--params", params.getPath(), "--out", new File(dir, "o").getPath()));
        // The actual message is passed as the failure text, so a wrong message shows up in the
        // report.
        assertTrue(e.getMessage().contains("METADATA_VAR_IS_MISSING"), e.getMessage());
    }
}
