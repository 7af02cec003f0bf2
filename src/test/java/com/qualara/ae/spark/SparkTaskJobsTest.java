/*
 * Registers test directors with the RegistryPluginProvider and runs them, along with the srf and
 * srf_score jobs, through DirectorRunnerMain in process and with --spark local[2]. Each pair of
 * runs is compared by the single output file it writes. Tasks yields one task-parallel plan with
 * three mapper instructions and a sampling stream. Split adds a reduce stream, and Fails swaps the
 * map stream for a filter on a missing field. The subclasses differ only through the
 * package-private hooks withReduce, id and mapStream, which the plan calls back into.
 */
package com.qualara.ae.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
import com.qualara.analyticframework.api.parameters.values.StringParamValue;
import com.qualara.analyticframework.api.stream.Components;
import com.qualara.analyticframework.api.stream.ContainerConnections;
import com.qualara.analyticframework.api.stream.DataConnections;
import com.qualara.analyticframework.api.stream.ExecutionStream;
import com.qualara.analyticframework.api.stream.StreamComponent;
import com.qualara.analyticframework.directorapi.DirectorContext;
import com.qualara.analyticframework.directorapi.DirectorDescriptor;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorapi.ExecutionDirector;
import com.qualara.analyticframework.directorapi.plans.ExecutionPlan;
import com.qualara.analyticframework.directorapi.plans.TaskParallelPlan;
import com.qualara.analyticframework.directorapi.plans.mixins.MappersShareDataSource;
import com.qualara.analyticframework.directorrunner.DirectorRunnerMain;
import com.qualara.analyticframework.directorrunner.RegistryPluginProvider;
import com.qualara.utilities.functional.Tuple2;
import com.qualara.utilities.i18n.LocException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Task-parallel plans through the start with --spark: one map task per instruction (the
 * instructions "a", "bb", "ccc" passed on by the sampling component), as a TaskParallelJob
 * without a reduce stream and as a split job (SparkSplitJob) with one; the output is that of the
 * in-process run, in instruction order. The mappers of srf_score read the input records with
 * their instruction; a component failing in a task ends the run with its message.
 */
public class SparkTaskJobsTest {

    @TempDir
    File dir;

    /** A director of one task-parallel plan; its streams pass their records on. */
    public static class Tasks implements ExecutionDirector {
        /**
         * Set by the first getExecutionPlan call so that every later call returns null, meaning
         * the director offers exactly one plan.
         */
        private boolean done;

        boolean withReduce() {
            return false;
        }

        /**
         * The director id follows withReduce, so Split becomes split without overriding id; Fails
         * overrides it to fails.
         */
        String id() {
            return withReduce() ? "split" : "tasks";
        }

        ExecutionStream mapStream() {
            return pass();
        }

        public DirectorDescriptor getDescriptor() {
            return new DirectorDescriptor() {
                public String getDescription() {
                    return "task-parallel plan of the tests";
                }

                public String getVendor() {
                    return "tests";
                }

                public String getCopyright() {
                    return null;
                }

                public String getVersion() {
                    return "0";
                }

                public Parameters getSupportedParameters() {
                    return new Parameters();
                }

                public String getDirectorId() {
                    // Because this uses id(), each subclass gets its own director id under module
                    // sparktest; run passes these two ids as the first arguments of the start.
                    return id();
                }

                public String getModuleId() {
                    return "sparktest";
                }
            };
        }

        public void init(Parameters parameters, DirectorContext context) {
        }

        /**
         * The stream is one samplingComponent with samplingRatio 1.0, wired to the application
         * input; each call builds a fresh stream.
         */
        private static ExecutionStream pass() {
            return new ExecutionStream(new Components(new StreamComponent("0", "samplingComponent", "samplingModel",
                    new Parameters(new Parameter("samplingRatio", new RealParamValue(1.0))))),
                    new DataConnections().connect("0", DataConnections.APPLICATION), new ContainerConnections());
        }

        public ExecutionPlan getExecutionPlan() {
            if (done)
                return null;
            done = true;
            // Plan is a local class holding an implicit reference to the director, so getMapStream
            // and getReduceStream reach the subclass overrides of mapStream and withReduce.
            class Plan implements TaskParallelPlan, MappersShareDataSource {
                public ExecutionStream getMapStream() {
                    return mapStream();
                }

                public ExecutionStream getReduceStream() {
                    return withReduce() ? pass() : null;
                }

                public int getNumberOfTargets() {
                    // Three targets, matching the three instructions below.
                    return 3;
                }

                /**
                 * Each call builds new streams over the UTF-8 bytes of "a", "bb" and "ccc" under
                 * the name instruction, so no two calls share a stream.
                 */
                public Tuple2<String, Collection<InputStream>> getMapperInstructions() {
                    List<InputStream> all = new ArrayList<InputStream>();
                    for (String s : new String[] { "a", "bb", "ccc" })
                        all.add(new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8)));
                    return new Tuple2<String, Collection<InputStream>>("instruction", all);
                }
            }
            return new Plan();
        }

        public DirectorExecutionResults postAnalyze(DirectorExecutionResults results) {
            // The results are passed back unchanged.
            return results;
        }
    }

    /** The same with a reduce stream. */
    public static class Split extends Tasks {
        /**
         * Only withReduce changes; the id becomes split through Tasks.id.
         */
        @Override
        boolean withReduce() {
            return true;
        }
    }

    /** Mappers that filter the input records on a field they lack. */
    public static class Fails extends Tasks {
        @Override
        String id() {
            return "fails";
        }

        @Override
        ExecutionStream mapStream() {
            // The filter lambda reads r.salez, a field the sales input lacks, and the failure
            // message must name it.
            return new ExecutionStream(new Components(new StreamComponent("0", "filterRecords", "filterRecords", new Parameters(
                    new Parameter("lambdaId", new StringParamValue("big")),
                    new Parameter("lambdaExpression", new StringParamValue("val big = fn r -> r.salez > 100;"))))),
                    new DataConnections().connect("0", DataConnections.APPLICATION), new ContainerConnections());
        }
    }

    private String run(String id, String name, String... more) throws Exception {
        // The first two arguments are the module id sparktest and the director id.
        return start(name, new String[] { "sparktest", id }, more);
    }

    @Test
    void taskParallelPlansRunOneMapTaskPerInstruction() throws Exception {
        // The directors are registered before the start looks them up by id.
        RegistryPluginProvider.get().register(Tasks.class);
        RegistryPluginProvider.get().register(Split.class);
        for (String id : new String[] { "tasks", "split" }) {
            // Both plan shapes run once in process and once on Spark, each into its own output
            // directory.
            String inProcess = run(id, id + "-in");
            // The four-line check comes first, so two empty outputs cannot pass the comparison.
            assertEquals(4, inProcess.split("\n").length, inProcess);
            assertEquals(inProcess, run(id, id + "-spark", "--spark", "local[2]"), id);
        }
    }

    @Test
    void srfScoreMappersReadTheRecordsAndTheVotesComeInTheInProcessOrder() throws Exception {
        File model = new File(dir, "rf");
        // Trains the srf model into dir/rf first; its PMML.zip is the container the two scoring
        // runs read.
        DirectorRunnerMain.run(new String[] { "srf", "srf", "--data", "examples/trees/trees.csv", "--datamodel",
                "examples/trees/trees.xml", "--params", "examples/trees/srf.json", "--out", model.getPath() },
                new PrintStream(new ByteArrayOutputStream()));
        File params = new File(dir, "score.json");
        // The scoring parameters go into a file because --params takes a path.
        Files.write(params.toPath(), "{\"isPrediction\": true}".getBytes(StandardCharsets.UTF_8));
        String[] score = { "srf", "srf_score", "--data", "examples/trees/trees.csv", "--container",
                new File(model, "PMML.zip").getPath(), "--params", params.getPath() };
        String inProcess = start("in", score);
        // The in-process run gives 91 lines, and the Spark run must match it line for line, which
        // also fixes the order of the votes.
        assertEquals(91, inProcess.split("\n").length);
        assertEquals(inProcess, start("spark", score, "--spark", "local[2]"));
    }

    @Test
    void aComponentFailingInASparkTaskEndsTheRunWithItsMessage() {
        RegistryPluginProvider.get().register(Fails.class);
        // Without Spark, the missing field surfaces as a LocException whose message names salez.
        LocException inProcess = assertThrows(LocException.class, () -> run("fails", "fails-in", "--data", "examples/sales.csv"));
        assertTrue(inProcess.getMessage().contains("salez"), inProcess.getMessage());
        LocException spark = assertThrows(LocException.class,
                () -> run("fails", "fails-spark", "--data", "examples/sales.csv", "--spark", "local[2]"));
        // The failure inside the Spark task must reach the caller with exactly the in-process
        // message.
        assertEquals(inProcess.getMessage(), spark.getMessage());
    }

    /** The one file the start writes, running args into dir/name. */
    private String start(String name, String[] args, String... more) throws Exception {
        // Unlike run in SparkShellRunTest, this returns only the file content, not the file name.
        File out = new File(dir, name);
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList(more));
        all.addAll(Arrays.asList("--out", out.getPath()));
        DirectorRunnerMain.run(all.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        File[] files = out.listFiles();
        // Exactly one output file is expected; on a mismatch the message lists what was found.
        assertEquals(1, files.length, Arrays.toString(files));
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }
}
