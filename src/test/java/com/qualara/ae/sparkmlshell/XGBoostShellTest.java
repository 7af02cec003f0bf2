package com.qualara.ae.sparkmlshell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.qualara.ac.descriptives.JobRun;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * sparkml/xgboost_ through the start on examples/spark/xgboost.csv (y = 10 where x > 5, else 0;
 * one record misses x, one misses y): the records missing a value are deleted, the string input
 * is encoded (its encoders kept beside the model), and the trees XGBoost builds are described.
 */
class XGBoostShellTest {

    @TempDir
    File dir;

    @Test
    void buildsAndDescribesTheModelOfTheCompleteRecords() throws Exception {
        File out = new File(dir, "out");
        DirectorRunnerMain.run(new String[] { "sparkml", "xgboost_", "--data", "examples/spark/xgboost.csv", "--params",
                "examples/spark/xgboost.json", "--out", out.getPath(), "--spark", "local[2]" }, new PrintStream(new ByteArrayOutputStream()));

        // expected first tree, worked out from the data: squared error from the mean of y, one
        // split, leaf = -eta * sum(gradient) / (count + lambda)
        double sumY = 0, low = 0, high = 0;
        List<String> lines = Files.readAllLines(new File("examples/spark/xgboost.csv").toPath());
        for (String line : lines.subList(1, lines.size())) {
            String[] v = line.split(",", -1);
            if (v[0].isEmpty() || v[2].isEmpty())
                continue;
            sumY += Double.parseDouble(v[2]);
            if (Double.parseDouble(v[0]) < 5.5) low++;
            else high++;
        }
        double mean = sumY / (low + high);
        assertEquals(22, low + high);
        JsonNode trees = new ObjectMapper().readTree(JobRun.entry(new File(out, "xgboost_description.zip"), "model.json"));
        assertEquals(3, trees.size());
        JsonNode first = trees.get(0);
        assertEquals("f0", first.get("split").asText());
        assertEquals(5.5, first.get("split_condition").asDouble(), 1e-9);
        assertEquals(-0.5 * low * mean / (low + 1), first.get("children").get(0).get("leaf").asDouble(), 1e-5);
        assertEquals(-0.5 * high * (mean - 10) / (high + 1), first.get("children").get(1).get("leaf").asDouble(), 1e-5);

        try (ZipFile model = new ZipFile(new File(out, "xgboost.zip"))) {
            assertTrue(model.getEntry("booster.json") != null);
            assertTrue(model.stream().anyMatch(e -> e.getName().startsWith("encoders/") && e.getName().endsWith(".parquet")));
        }
    }

    /** A field the data lacks is an error the job reports (exit status 1), not one of the command line. */
    @Test
    void aFieldTheDataLacksIsTheJobsError() throws Exception {
        File params = new File(dir, "p.json");
        Files.write(params.toPath(), "{\"target\": \"nothere\", \"inputs\": [\"x\"]}".getBytes("UTF-8"));
        LocException e = assertThrows(LocException.class, () -> DirectorRunnerMain.run(new String[] { "sparkml", "xgboost_",
                "--data", "examples/spark/xgboost.csv", "--params", params.getPath(), "--out", new File(dir, "out").getPath(),
                "--spark", "local[2]" }, new PrintStream(new ByteArrayOutputStream())));
        assertEquals("sparkml/xgboost_: the data has no field \"nothere\"", e.getMessage());
    }
}
