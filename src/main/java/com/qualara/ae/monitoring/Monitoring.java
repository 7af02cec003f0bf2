package com.qualara.ae.monitoring;

import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationConsumer;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.TreeMap;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The engine's monitoring: modules publish MBeans (health, statistics) through it on the
 * platform MBean server, where JMX clients (jconsole ...) read them. While started (by the
 * monitoring module, with the engine) it counts the notifications the engine publishes, by type,
 * and publishes those counts as the MBean {@link #NAME}; stopped, the MBean is gone and nothing
 * is counted.
 */
public class Monitoring implements NotificationConsumer {
    /** The name of the monitoring's own MBean. */
    public static final String NAME = "com.qualara.ae:type=Monitoring"; //$NON-NLS-1$

    private static final Logger log = Logger.getLogger(Monitoring.class);

    private static final Monitoring INSTANCE = new Monitoring();

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    private final Map<String, Long> counts = new TreeMap<String, Long>();

    private boolean running;

    /**
     * What the monitoring's MBean shows.
     */
    public interface StatisticsMXBean {
        /** @return the number of notifications received since the start, by type */
        Map<String, Long> getNotificationCounts();
    }

    protected Monitoring() {
    }

    /**
     * @return the process-wide monitoring
     */
    public static Monitoring get() {
        return INSTANCE;
    }

    /**
     * Publishes the MBean under the name, replacing one registered there before.
     *
     * @throws IllegalArgumentException when the object is no valid MBean
     */
    public synchronized void registerMBean(ObjectName name, Object mbean) {
        try {
            if (server.isRegistered(name)) {
                server.unregisterMBean(name);
            }
            server.registerMBean(mbean, name);
        } catch (JMException e) {
            throw new IllegalArgumentException("Cannot register MBean " + name + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Takes the MBean registered under the name away; an unknown name is ignored.
     */
    public synchronized void unregisterMBean(ObjectName name) {
        try {
            server.unregisterMBean(name);
        } catch (InstanceNotFoundException e) {
            if (log.isEnabledFor(Level.DEBUG)) {
                log.debug("No MBean to unregister under " + name); //$NON-NLS-1$
            }
        } catch (JMException e) {
            throw new IllegalArgumentException("Cannot unregister MBean " + name + ": " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Starts counting and publishes the monitoring's MBean; starting again changes nothing.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        counts.clear();
        running = true;
        registerMBean(name(), new StatisticsMXBean() {
            @Override
            public Map<String, Long> getNotificationCounts() {
                synchronized (Monitoring.this) {
                    return new TreeMap<String, Long>(counts);
                }
            }
        });
    }

    /**
     * Stops counting and takes the monitoring's MBean away.
     */
    public synchronized void stop() {
        running = false;
        unregisterMBean(name());
    }

    /**
     * @return true between start and stop
     */
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void consume(Notification notification) {
        if (running) {
            Long count = counts.get(notification.getType());
            counts.put(notification.getType(), count == null ? 1L : count + 1);
        }
    }

    private static ObjectName name() {
        try {
            return new ObjectName(NAME);
        } catch (MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }
}
