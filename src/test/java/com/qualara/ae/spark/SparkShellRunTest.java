/*
 * Runs jobs through DirectorRunnerMain once in process and once with --spark local[2], each into
 * its own subdirectory of the temporary directory. It then compares the single file each run
 * writes, name included. Literal expected outputs pin the aggregate and union results, and an
 * empty input file checks the header-only result. Descriptives compare the StatXML entries of the
 * two runs. A hand-built ShellDirectorRunner checks the failure for a plan kind no shell takes.
 */
package com.qualara.ae.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ac.descriptives.JobRun;
import com.qualara.ae.executionshelldef.ShellDirectorRunner;
import com.qualara.analyticframework.api.exceptions.ComponentException;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.analyticframework.directorrunner.RegistryPluginProvider;
import com.qualara.analyticframework.directorrunner.RunExecutionContext;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.utilities.path.Path;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start with --spark: each plan runs in the execution shell the selector picks, as a Spark
 * job of 122 (data-parallel: aggregate; sort: distinct; union of two inputs), with the same
 * output as the in-process run, also on empty input; a plan kind no shell or Spark job runs ends
 * with the framework's message.
 */
class SparkShellRunTest {

    @TempDir
    File dir;

    /**
     * Console output goes to a discarded byte stream. The --out directory is dir/name, so every
     * run within one test needs a distinct name.
     */
    private String run(String name, String... args) throws Exception {
        File out = new File(dir, name);
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("--out", out.getPath()));
        DirectorRunnerMain.run(all.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        File[] files = out.listFiles();
        // Exactly one output file is expected; on a mismatch the message lists what was found.
        assertEquals(1, files.length, Arrays.toString(files));
        // Prefixing the file name makes the comparison fail when the two runs name their result
        // files differently, not only when contents differ.
        return files[0].getName() + "\n" + new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    private void sameOnSpark(String... args) throws Exception {
        String inProcess = run("in-process", args);
        List<String> spark = new ArrayList<String>(Arrays.asList(args));
        spark.addAll(Arrays.asList("--spark", "local[2]"));
        // The Spark run reuses the same arguments plus the master option and writes into
        // dir/spark.
        assertEquals(inProcess, run("spark", spark.toArray(new String[0])));
    }

    @Test
    void aggregateRunsAsADataParallelJob() throws Exception {
        sameOnSpark("aggregate", "director", "--data", "examples/sales.csv", "--params", "examples/aggregate.json");
        // The expected aggregate file is ARRecordChannel.csv with one row per region; North, for
        // example, has two records with sales summing to 200.5 and a mean of 200.5 / 2 = 100.25.
        assertEquals("ARRecordChannel.csv\nregion,Record_Count,sales_Sum,sales_Mean,units_Min,units_Max,sales_Percentile\n"
                + "North,2,200.5,100.25,2,3,100.25\nSouth,3,400.0,133.33333333333334,1,5,149.5\n",
                run("again", "aggregate", "director", "--data", "examples/sales.csv", "--params", "examples/aggregate.json",
                        "--spark", "local[2]"));
    }

    @Test
    void emptyInputWritesTheHeaderOnlyResult() throws Exception {
        File empty = new File(dir, "empty.csv");
        empty.createNewFile();
        // The same job on a zero-byte file, with the field layout taken from the sales data model.
        sameOnSpark("aggregate", "director", "--data", empty.getPath(), "--datamodel", "examples/sales.xml", "--params",
                "examples/aggregate.json");
        // After sameOnSpark, the Spark run's output sits in dir/spark; with no records, only the
        // header line is written.
        assertEquals("region,Record_Count,sales_Sum,sales_Mean,units_Min,units_Max,sales_Percentile\n",
                new String(Files.readAllBytes(new File(dir, "spark/ARRecordChannel.csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    void distinctRunsAsASortJob() throws Exception {
        // Distinct is only compared against the in-process run; no literal output is pinned.
        sameOnSpark("distinct", "director", "--data", "examples/sales.csv", "--params", "examples/distinct.json");
    }

    @Test
    void unionOfTwoInputsRunsAsAUnionJob() throws Exception {
        // This runs only on Spark and is checked against a literal: the rows of the two inputs
        // come in input order, and the north rows have empty units.
        String out = run("union", "union", "director", "--data", "examples/spark/north.csv", "--data",
                "examples/spark/south.csv", "--params", "examples/union.json", "--spark", "local[2]");
        assertEquals("union.csv\nregion,product,sales,units\nNorth,apples,120.5,\nNorth,pears,80.0,\n"
                + "South,apples,200.0,5\nSouth,plums,50.5,1\nSouth,pears,149.0,4\n", out);
    }

    @Test
    void descriptivesStatisticsAreThoseOfTheInProcessRun() throws Exception {
        new File(dir, "a").mkdirs();
        new File(dir, "b").mkdirs();
        // JobRun writes each run into its own directory, a and b, which are created first.
        File in = JobRun.run(new File(dir, "a"), "descriptives", "descriptives", JobRun.example("descriptives.json"));
        File spark = JobRun.run(new File(dir, "b"), "descriptives", "descriptives", JobRun.example("descriptives.json"),
                "--spark", "local[2]");
        // Only the StatXML.xml entry of each StatXML.zip is compared.
        assertEquals(JobRun.entry(new File(in, "StatXML.zip"), "StatXML.xml"), JobRun.entry(new File(spark, "StatXML.zip"), "StatXML.xml"));
    }

    @Test
    void aPlanKindNoShellRunsEndsWithTheFrameworksMessage() throws Exception {
        // The runner is built directly with master local[1] instead of through the start, so a
        // plan can be handed to executePlan by hand.
        ShellDirectorRunner runner = new ShellDirectorRunner(RegistryPluginProvider.get(), new RunExecutionContext(), "local[1]");
        try {
            DirectorWork work = new DirectorWork("m", "d", new Parameters(), null, null, new Path(dir.getAbsolutePath()));
            // An anonymous class that implements only the base ExecutionPlan interface matches no
            // plan kind.
            work.setExecutionPlan(new ExecutionPlan() {
            });
            ComponentException e = assertThrows(ComponentException.class, () -> runner.executePlan(work));
            assertTrue(e.getMessage().contains("cannot be run here"), e.getMessage());
        } finally {
            // terminate sits in finally, so the runner is shut down even when an assertion fails.
            runner.terminate();
        }
    }
}
