package com.qualara.ae.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.qualara.analyticframework.api.parameters.Parameter;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.analyticframework.api.parameters.values.RealParamValue;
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
 * in-process run, in instruction order.
 */
class SparkTaskJobsTest {

    @TempDir
    File dir;

    /** A director of one task-parallel plan; its streams pass their records on. */
    public static class Tasks implements ExecutionDirector {
        private boolean done;

        boolean withReduce() {
            return false;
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
                    return withReduce() ? "split" : "tasks";
                }

                public String getModuleId() {
                    return "sparktest";
                }
            };
        }

        public void init(Parameters parameters, DirectorContext context) {
        }

        private static ExecutionStream pass() {
            return new ExecutionStream(new Components(new StreamComponent("0", "samplingComponent", "samplingModel",
                    new Parameters(new Parameter("samplingRatio", new RealParamValue(1.0))))),
                    new DataConnections().connect("0", DataConnections.APPLICATION), new ContainerConnections());
        }

        public ExecutionPlan getExecutionPlan() {
            if (done)
                return null;
            done = true;
            class Plan implements TaskParallelPlan, MappersShareDataSource {
                public ExecutionStream getMapStream() {
                    return pass();
                }

                public ExecutionStream getReduceStream() {
                    return withReduce() ? pass() : null;
                }

                public int getNumberOfTargets() {
                    return 3;
                }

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
            return results;
        }
    }

    /** The same with a reduce stream. */
    public static class Split extends Tasks {
        @Override
        boolean withReduce() {
            return true;
        }
    }

    private String run(String id, String name, String... more) throws Exception {
        File out = new File(dir, name);
        List<String> args = new ArrayList<String>(Arrays.asList("sparktest", id, "--out", out.getPath()));
        args.addAll(Arrays.asList(more));
        DirectorRunnerMain.run(args.toArray(new String[0]), new PrintStream(new ByteArrayOutputStream()));
        File[] files = out.listFiles();
        assertEquals(1, files.length, Arrays.toString(files));
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void taskParallelPlansRunOneMapTaskPerInstruction() throws Exception {
        RegistryPluginProvider.get().register(Tasks.class);
        RegistryPluginProvider.get().register(Split.class);
        for (String id : new String[] { "tasks", "split" }) {
            String inProcess = run(id, id + "-in");
            assertEquals(4, inProcess.split("\n").length, inProcess);
            assertEquals(inProcess, run(id, id + "-spark", "--spark", "local[2]"), id);
        }
    }
}
