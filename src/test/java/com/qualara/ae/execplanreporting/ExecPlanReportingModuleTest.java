/*
 * Tests that the execution plan reporting module, booted alongside the HDFS file system and
 * notification modules, writes a report file for an execution-plan notification and ignores
 * notifications of other topics. It also tests that a module released before the notification
 * service boots writes nothing. Before each test, the report folder is pointed through Config at a
 * JUnit temporary directory. After each test, it is set back to the build's system property when
 * one exists. The reporting module boots before the notification module. Releasing the
 * notification module delivers queued notifications, so the report files are checked only after
 * the release in the finally block.
 */
package com.qualara.ae.execplanreporting;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.execplanreporting.impl.ExecPlanReport;
import com.qualara.ae.filesystem.hdfs.HdfsFileSystemModule;
import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationModule;
import com.qualara.ae.notification.NotificationProducer;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The execution plan report booted as the engine boots it, fed through the notification service.
 */
class ExecPlanReportingModuleTest {

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards, so report files from
     * one test never reach another.
     */
    @TempDir
    File tmp;

    @BeforeEach
    void reportIntoTmp() {
        // Runs before each test, so the module's report folder is this test's own temporary
        // directory.
        Properties settings = new Properties();
        settings.setProperty(ExecPlanReport.FOLDER_KEY, tmp.getAbsolutePath());
        Config.load(settings);
    }

    /** Later runs report where the build says (surefire's setting), not into a deleted folder. */
    @AfterEach
    void reportAsBefore() {
        // When the build sets no such property, the folder is left as the last test set it.
        if (System.getProperty(ExecPlanReport.FOLDER_KEY) != null) {
            Properties settings = new Properties();
            settings.setProperty(ExecPlanReport.FOLDER_KEY, System.getProperty(ExecPlanReport.FOLDER_KEY));
            Config.load(settings);
        }
    }

    @Test
    void executionPlanNotificationsAreReportedOthersAreNot() throws Exception {
        HdfsFileSystemModule fs = new HdfsFileSystemModule();
        ExecPlanReportingModule module = new ExecPlanReportingModule();
        NotificationModule notification = new NotificationModule();
        fs.boot();
        module.boot(); // waits for the notification service
        notification.boot();
        try {
            Map<String, Object> plan = new LinkedHashMap<String, Object>();
            // The EXECUTION_ID value names the report file, so "run-7" is expected as run-7.report
            // in the temporary directory.
            plan.put(ExecPlanReport.EXECUTION_ID, "run-7");
            plan.put("director", "aggregate/director");
            plan.put("streams", "map(aggregate_mapper) -> reduce(aggregate_reducer)");
            NotificationProducer producer = ServiceRegistrar.get().getService(NotificationProducer.class);
            producer.publish(new Notification(ExecPlanReport.EXECUTION_PLAN, plan));
            // Publishes the same payload under another topic; this must not add content to the
            // report or create a second report file.
            producer.publish(new Notification("execution.finished", plan));
        } finally {
            notification.release(); // delivers what is queued
            module.release();
            fs.release();
        }
        // Read only after the releases in the finally block, so the checks see whatever delivery
        // wrote.
        File report = new File(tmp, "run-7.report");
        assertTrue(report.isFile());
        String text = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("execution: run-7"), text);
        assertTrue(text.contains("director: aggregate/director"), text);
        assertTrue(text.contains("streams: map(aggregate_mapper) -> reduce(aggregate_reducer)"), text);
        assertFalse(text.contains("execution.finished"), text);
        // Exactly one file ending in .report shows that the second notification produced no report
        // of its own.
        assertTrue(tmp.list((d, n) -> n.endsWith(".report")).length == 1);
    }

    @Test
    void aReleasedModuleReportsNothingWhenTheNotificationServiceComesAgain() throws Exception {
        HdfsFileSystemModule fs = new HdfsFileSystemModule();
        ExecPlanReportingModule module = new ExecPlanReportingModule();
        // The module is booted and released before any notification service exists, so nothing can
        // reach it while it is live.
        module.boot();
        module.release();
        NotificationModule notification = new NotificationModule();
        fs.boot();
        notification.boot(); // the registrar still calls the released module's listener
        try {
            ServiceRegistrar.get().getService(NotificationProducer.class).publish(new Notification(
                    ExecPlanReport.EXECUTION_PLAN, java.util.Collections.singletonMap(ExecPlanReport.EXECUTION_ID, "run-8")));
        } finally {
            notification.release();
            fs.release();
        }
        // No file named after the published execution id shows that the released module wrote
        // nothing.
        assertFalse(new File(tmp, "run-8.report").exists());
    }
}
