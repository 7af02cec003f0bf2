/*
 * Boots the monitoring module before the notification module. Through the platform MBean server,
 * it checks that the monitoring MBean is registered once notifications are up and counts published
 * notifications by type. After both modules are released, the MBean must be gone and monitoring no
 * longer running. Counts arrive after publishing, so the test polls them against a deadline before
 * asserting.
 */
package com.qualara.ae.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationModule;
import com.qualara.ae.notification.NotificationProducer;
import com.qualara.utilities.services.ServiceRegistrar;

import java.lang.management.ManagementFactory;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import org.junit.jupiter.api.Test;

/**
 * Monitoring starts with the engine's notification service and stops with its module; while it
 * runs, its MBean counts the engine's notifications.
 */
class MonitoringModuleTest {

    @Test
    void monitoringStartsAndStopsWithTheEngineAndCountsNotifications() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(Monitoring.NAME);
        MonitoringModule monitoring = new MonitoringModule();
        NotificationModule notifications = new NotificationModule();
        monitoring.boot();
        // With only monitoring booted, the MBean is not yet registered.
        assertFalse(server.isRegistered(name), "started before the notification service");
        notifications.boot();
        try {
            assertTrue(server.isRegistered(name));
            NotificationProducer producer = ServiceRegistrar.get().getService(NotificationProducer.class);
            // Three notifications: two of type execution.started and one of type
            // execution.finished.
            producer.publish(new Notification("execution.started", Collections.singletonMap("executionId", "job-1")));
            producer.publish(new Notification("execution.finished", Collections.singletonMap("executionId", "job-1")));
            producer.publish(new Notification("execution.started", Collections.singletonMap("executionId", "job-2")));
            // Polls every 20 ms for up to 5 seconds until both starts are counted. If the deadline
            // passes, the assertion below reports the actual count.
            long deadline = System.currentTimeMillis() + 5000;
            while (count(server, name, "execution.started") < 2 && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
            }
            assertEquals(2, count(server, name, "execution.started"));
            assertEquals(1, count(server, name, "execution.finished"));
        } finally {
            monitoring.release();
            notifications.release();
        }
        assertFalse(server.isRegistered(name));
        assertFalse(Monitoring.get().isRunning());
    }

    /**
     * Reads the NotificationCounts table, keyed by notification type, and returns the row's value.
     * A type with no row counts as 0.
     */
    private static long count(MBeanServer server, ObjectName name, String type) throws Exception {
        TabularData counts = (TabularData) server.getAttribute(name, "NotificationCounts");
        CompositeData row = counts.get(new Object[] { type });
        return row == null ? 0 : (Long) row.get("value");
    }
}
