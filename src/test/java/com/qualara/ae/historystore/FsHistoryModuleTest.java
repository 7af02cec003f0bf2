/*
 * Checks the file-backed history store and its cleaner. Settings are loaded into Config first, and
 * then the notification, file system and history modules boot in that order. The first test
 * writes, reads, lists and deletes records through the HistoryStore taken from the service
 * registrar. It then publishes a finish notification so that the cleaner, allowed two entries,
 * drops the oldest record. The second test calls the cleaner directly on a store it builds itself,
 * to show removal by age. Each test releases its modules in reverse boot order in a finally block.
 */
package com.qualara.ae.historystore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.filesystem.hdfs.HdfsFileSystemModule;
import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationModule;
import com.qualara.ae.notification.NotificationProducer;
import com.qualara.ae.orchestrator.history.HistoryStore;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The history store and its cleaner booted as the engine boots them, after the notification and
 * file system modules.
 */
class FsHistoryModuleTest {

    @TempDir
    File tmp;

    @Test
    void storeKeepsListsAndDeletesAndTheCleanerTrimsOnNotification() throws Exception {
        Properties settings = new Properties();
        // The store folder and the cleaner limits are set before any module boots, so the modules
        // see them when they start.
        settings.setProperty(FileSystemHistoryStore.FOLDER_KEY, new File(tmp, "history").getAbsolutePath());
        settings.setProperty("history.max.entries", "2");
        settings.setProperty("history.max.age.days", "30");
        settings.setProperty("history.clean.interval.ms", "0");
        Config.load(settings);
        NotificationModule notification = new NotificationModule();
        HdfsFileSystemModule fs = new HdfsFileSystemModule();
        FsHistoryModule module = new FsHistoryModule();
        notification.boot();
        fs.boot();
        module.boot();
        try {
            HistoryStore store = ServiceRegistrar.get().getService(HistoryStore.class);
            assertEquals(Collections.emptyList(), store.list());
            for (String id : new String[] { "job-1", "job-2", "job-3" }) {
                Properties record = new Properties();
                record.setProperty("state", "finished");
                record.setProperty("job", id);
                // After each put, the record's file time is set back by (10 - digit) minutes:
                // job-1 by 9, job-2 by 8 and job-3 by 7. This makes the ages fall in id order.
                store.put(id, record);
                // distinct modification times, oldest first
                new File(tmp, "history/" + id + ".history").setLastModified(System.currentTimeMillis() - 60000L * (10 - (id.charAt(4) - '0')));
            }
            // The listing comes back in id order, which is also oldest first here.
            assertEquals(Arrays.asList("job-1", "job-2", "job-3"), store.list());
            assertEquals("job-2", store.get("job-2").getProperty("job"));
            assertTrue(store.getLastModified("job-1") < store.getLastModified("job-3"));

            // delete answers true for an existing record, and afterwards get finds nothing for
            // that id.
            assertTrue(store.delete("job-2"));
            assertNull(store.get("job-2"));
            assertEquals(Arrays.asList("job-1", "job-3"), store.list());

            // job-4 keeps its current file time, so it is the newest. This makes three records
            // against a limit of two.
            store.put("job-4", new Properties());
            // Three records, two allowed: a notification makes the cleaner drop the oldest.
            ServiceRegistrar.get().getService(NotificationProducer.class)
                    .publish(new Notification("execution.finished", Collections.singletonMap("executionId", "job-4")));
            notification.release(); // delivers what is queued
            // job-1 had the oldest time, so it is the record removed, leaving job-3 and job-4.
            assertEquals(Arrays.asList("job-3", "job-4"), store.list());
        } finally {
            module.release();
            fs.release();
            notification.release();
        }
    }

    @Test
    void cleanerDropsRecordsOlderThanTheMaximumAge() {
        Properties settings = new Properties();
        settings.setProperty(FileSystemHistoryStore.FOLDER_KEY, new File(tmp, "aged").getAbsolutePath());
        // The count limit is set to zero, yet the cleaner keeps the new record. Only the one-day
        // age limit removes anything in this test.
        settings.setProperty("history.max.entries", "0");
        settings.setProperty("history.max.age.days", "1");
        Config.load(settings);
        HdfsFileSystemModule fs = new HdfsFileSystemModule();
        fs.boot();
        try {
            FileSystemHistoryStore store = new FileSystemHistoryStore();
            store.put("old", new Properties());
            store.put("new", new Properties());
            // The file is set two days back, past the one-day limit. The new record keeps its
            // current time.
            new File(tmp, "aged/old.history").setLastModified(System.currentTimeMillis() - 2L * 24 * 3600 * 1000);
            // clean returns how many records it removed, here the single old one.
            assertEquals(1, new HistoryCleaner().clean(store));
            assertEquals(Arrays.asList("new"), store.list());
        } finally {
            fs.release();
        }
    }
}
