package com.qualara.ae.executionshelldef;

import com.ibm.spss.afdirectors.SparkDirectorRunner;
import com.qualara.ae.filesystem.NamedFileSystemProvider;
import com.qualara.ae.orchestrator.engine.ExecutionShellSelector;
import com.qualara.ae.pathservice.PathService;
import com.qualara.ae.pathservice.impl.LocalPathService;
import com.qualara.ae.orchestrator.engine.impl.NamedFileSystemProviderImpl;
import com.qualara.ae.spark.SparkJobRunner;
import com.qualara.analyticframework.api.ExecutionContext;
import com.qualara.analyticframework.directorapi.DirectorExecutionResults;
import com.qualara.analyticframework.directorrunner.PluginProvider;
import com.qualara.analyticframework.directorrunner.state.DirectorWork;
import com.qualara.mapreduce.MapReduceRegistrar;
import com.qualara.mapreduce.hadoop.job.HadoopInputSplitBuilderRegistrar;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.functional.Function1;
import com.qualara.utilities.io.FileUtils;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.spark.sql.SQLContext;

/**
 * The director runner of --spark: each plan goes to the execution shell the engine's shell
 * selector picks for it (the shell modules offer theirs once booted), whose jobs run on the
 * engine's Spark application (SparkJobRunner, started on master). Plans no shell takes run as the
 * Spark director runner runs them: joins by AFController's Spark jobs, delegated and parallel
 * plans part by part (each part again through the shells), any other kind ends with the
 * framework's message that it cannot be run.
 * <p>
 * Built before the engine modules boot, it registers the engine services the shells and runners
 * work with: the map-reduce runners (SparkModule registers Spark's), the named file systems (the
 * HDFS module registers the one jobs use), the builders of the jobs' input splits and the
 * engine's folders (PySpark scripts run from its temporary folder).
 */
public class ShellDirectorRunner extends SparkDirectorRunner {

    private static final Logger log = Logger.getLogger(ShellDirectorRunner.class);

    private final Tracker tracker = new Tracker();
    private final Set<String> contexts = new LinkedHashSet<String>();

    public ShellDirectorRunner(PluginProvider pluginProvider, ExecutionContext context, String master) {
        super(pluginProvider, context, startSpark(master), true);
        ServiceRegistrar.get().registerServiceIfMissing(MapReduceRegistrar.class, new MapReduceRegistrar());
        ServiceRegistrar.get().registerServiceIfMissing(NamedFileSystemProvider.class, new NamedFileSystemProviderImpl());
        ServiceRegistrar.get().registerServiceIfMissing(HadoopInputSplitBuilderRegistrar.class, new HadoopInputSplitBuilderRegistrar());
        ServiceRegistrar.get().registerServiceIfMissing(PathService.class, new LocalPathService());
    }

    /**
     * Starts the engine's Spark application on master (on the loopback interface, as the Spark
     * director runner does, unless the settings say otherwise), which the Spark director runner
     * then shares.
     */
    private static SQLContext startSpark(String master) {
        String host = System.getenv("SPARK_LOCAL_IP") == null ? "127.0.0.1" : System.getenv("SPARK_LOCAL_IP");
        Properties settings = new Properties();
        settings.setProperty("spark.context.master", master);
        for (String key : new String[] { "spark.driver.host", "spark.driver.bindAddress" })
            if (Config.getString(key) == null)
                settings.setProperty(key, host);
        if (Config.getString("spark.ui.enabled") == null)
            settings.setProperty("spark.ui.enabled", "false");
        // no cache of file listings (its size estimate reaches into java.net, closed on Java 17)
        if (Config.getString("spark.sql.hive.filesourcePartitionFileCacheSize") == null)
            settings.setProperty("spark.sql.hive.filesourcePartitionFileCacheSize", "0");
        Config.load(settings);
        for (String name : new String[] { "com.qualara.ae.spark", "com.qualara.ae.executionshelldef" })
            if (Logger.getLogger(name).getLevel() == null)
                Logger.getLogger(name).setLevel(Level.INFO);
        SparkJobRunner.getSparkContext();
        return SparkDirectorRunner.start(master);
    }

    @Override
    public DirectorExecutionResults run(DirectorWork work, final Function1<DirectorWork, DirectorExecutionResults> planExecutor) {
        if (work.getContextPath() != null)
            contexts.add(work.getContextPath().asString());
        return super.run(work, new Function1<DirectorWork, DirectorExecutionResults>() {
            @Override
            public DirectorExecutionResults apply(DirectorWork w) {
                ExecutionShell shell = select(w);
                return shell != null ? shell.execute(w, tracker) : planExecutor.apply(w);
            }
        });
    }

    @Override
    public DirectorExecutionResults executePlan(DirectorWork work) {
        ExecutionShell shell = select(work);
        return shell != null ? shell.execute(work, tracker) : super.executePlan(work);
    }

    private static ExecutionShell select(DirectorWork work) {
        ExecutionShellSelector selector = ServiceRegistrar.get().getServiceOrNull(ExecutionShellSelector.class);
        ExecutionShell shell = selector == null ? null : selector.select(work.getExecutionPlan());
        if (shell != null)
            log.info("Plan " + work.getExecutionPlan().getClass().getName() + " of " + work.getModuleId() + "/"
                    + work.getDirectorId() + " runs in " + shell.getClass().getSimpleName());
        return shell;
    }

    /**
     * Closes what the jobs kept, removes the shells' job folders, then ends as the Spark director
     * runner does (stopping the Spark application).
     */
    @Override
    public void terminate() {
        tracker.close();
        for (String c : contexts)
            FileUtils.deleteFolder(new File(c, "shells"));
        contexts.clear();
        super.terminate();
    }

    /**
     * Logs the jobs' progress and keeps what is to be closed at the end.
     */
    private static class Tracker implements ExecutionTracker {
        private final List<Closeable> items = new ArrayList<Closeable>();

        @Override
        public void progress(int done, int total) {
            if (log.isDebugEnabled())
                log.debug("Job progress " + done + "/" + total);
        }

        @Override
        public synchronized void notifyCloseable(Closeable closeable) {
            items.add(closeable);
        }

        synchronized void close() {
            for (Closeable c : items) {
                try {
                    c.close();
                } catch (IOException e) {
                    log.warn("Cannot close " + c, e);
                }
            }
            items.clear();
        }
    }
}
