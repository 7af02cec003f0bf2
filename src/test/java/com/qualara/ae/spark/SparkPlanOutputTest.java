package com.qualara.ae.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs whose plans hand on what the shells write, through the start with --spark local[2], give
 * the files of the in-process run: the STEMDP counts (a custom result channel without fields, the
 * layout read beside the events, keyed records joined in the order their keys first come) and the
 * parametric regression (its ADMM runs a parallel plan, whose parts the director sees one by one).
 */
class SparkPlanOutputTest {

    @TempDir
    File dir;

    private File run(String name, String... args) throws Exception {
        File out = new File(dir, name);
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("--out", out.getPath()));
        DirectorRunnerMain.run(all.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        return out;
    }

    private File[] inProcessAndSpark(String... args) throws Exception {
        List<String> spark = new ArrayList<String>(Arrays.asList(args));
        spark.addAll(Arrays.asList("--spark", "local[2]"));
        return new File[] { run("in-process", args), run("spark", spark.toArray(new String[0])) };
    }

    @Test
    void eventsCountedPerRegionJoinTheReadingsAsInProcess() throws Exception {
        File[] out = inProcessAndSpark("stemdp", "dp", "--format", "esridata_parser", "--data", "examples/stemdp/monthly.json",
                "--data", "examples/stemdp/events.json", "--data", "examples/stemdp/regions.json", "--params",
                "examples/stemdp/count.json");
        List<String> joined = Files.readAllLines(new File(out[0], "join.csv").toPath());
        assertEquals(49, joined.size());
        assertEquals(joined, Files.readAllLines(new File(out[1], "join.csv").toPath()));
    }

    @Test
    @Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void parametricRegressionEndsWithTheInProcessEstimates() throws Exception {
        File[] out = inProcessAndSpark("lta", "prm", "--data", "examples/lifetime/lifetimes.csv", "--datamodel",
                "examples/lifetime/lifetimes-datamodel.xml", "--params", "examples/lifetime/prm.json");
        assertEquals(JobRun.entry(new File(out[0], "StatXML.zip"), "StatXML.xml"),
                JobRun.entry(new File(out[1], "StatXML.zip"), "StatXML.xml"));
    }
}
