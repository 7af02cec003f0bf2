/*
 * Runs the countAndSample director through DirectorRunnerMain.run and checks what the engine
 * reports about it. A consumer registered with the notification registrar records the type of each
 * notification. The execution plan report folder is pointed into a temporary folder through Config
 * for the run's duration. Afterwards exactly one report file must exist, its plan lines must list
 * the delegated aggregate plans and the sampling plan, and the notification types must be one
 * start, one per plan, and one finish.
 */
package com.qualara.analyticframework.directorrunner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.execplanreporting.impl.ExecPlanReport;
import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationConsumer;
import com.qualara.ae.notification.NotificationRegistrar;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A director run through the start is one execution for the engine's notification consumers:
 * its execution plan report names each plan it ran, those of the director it delegates to among
 * them, and what monitoring counts is its start, each plan and its end.
 */
class ExecutionNotificationsJobTest {
    @TempDir
    File dir;

    @Test
    void aRunIsOneExecutionReportedWithEachOfItsPlans() throws Exception {
        // Notifications may be consumed off the test thread, so a list that takes appends from
        // several threads is used.
        final List<String> types = new CopyOnWriteArrayList<String>();
        final NotificationConsumer recorder = new NotificationConsumer() {
            @Override
            public void consume(Notification notification) {
                types.add(notification.getType());
            }
        };
        // The consumer is registered only once the registrar service becomes available, which lets
        // the run's own startup bring that service up.
        ServiceRegistrar.get().onService(NotificationRegistrar.class, new ServiceRegistrar.ServiceListener() {
            @Override
            public void available() {
                ServiceRegistrar.get().getService(NotificationRegistrar.class).registerConsumer(recorder);
            }
        });
        File data = new File(dir, "data.csv");
        Files.write(data.toPath(), "id,group\n1,A\n2,B\n3,A\n".getBytes("UTF-8"));
        File params = new File(dir, "params.json");
        // samplingCount and randomSeed are the only parameters given; the data has three records
        // in groups A and B.
        Files.write(params.toPath(), "{\"samplingCount\": 10, \"randomSeed\": 7}".getBytes("UTF-8"));
        File reports = new File(dir, "reports");
        // The current report folder setting is kept so it can be put back after the run.
        String previous = Config.getString(ExecPlanReport.FOLDER_KEY);
        Properties settings = new Properties();
        settings.setProperty(ExecPlanReport.FOLDER_KEY, reports.getPath());
        // Config.load with the new folder must come before the run, or the report would be written
        // elsewhere.
        Config.load(settings);
        try {
            DirectorRunnerMain.run(new String[] { "countAndSample", "director", "--data", data.getPath(), "--params",
                    params.getPath(), "--out", new File(dir, "out").getPath() }, new PrintStream(new ByteArrayOutputStream()));
        } finally {
            // The setting is restored only when one existed before; otherwise the temporary folder
            // stays configured.
            if (previous != null) {
                settings.setProperty(ExecPlanReport.FOLDER_KEY, previous);
                Config.load(settings);
            }
        }
        // Only files ending in .report are counted, so other files in the folder do not affect the
        // check.
        File[] files = reports.listFiles((folder, name) -> name.endsWith(".report"));
        assertEquals(1, files.length);
        // The name is the component, then director, then a run identifier of hex digits and
        // dashes; the name itself is the assertion message.
        assertTrue(files[0].getName().matches("countAndSample-director-[0-9a-f-]+\\.report"), files[0].getName());
        List<String> lines = Files.readAllLines(files[0].toPath());
        // The first three report lines are not checked. The plan lines show the delegation to
        // aggregate/director first, then its map-reduce plan, then the sampling map plan.
        assertEquals(Arrays.asList("plan 1: delegate aggregate/director",
                "plan 2: data-parallel map(0:aggregate/mapper) -> reduce(0:aggregate/reducer)",
                "plan 3: data-parallel map(0:samplingComponent/samplingModel)"), lines.subList(3, lines.size()));
        // Three plans give three execution.plan notifications between a single start and a single
        // finish, so the delegated run is not reported as an execution of its own.
        assertEquals(Arrays.asList("execution.started", "execution.plan", "execution.plan", "execution.plan",
                "execution.finished"), types);
    }
}
