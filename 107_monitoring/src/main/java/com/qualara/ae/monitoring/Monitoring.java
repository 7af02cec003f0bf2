package com.qualara.ae.monitoring;

import java.lang.management.ManagementFactory;

import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * STAND-IN (engine data modules issue): only the MBean registration the HDFS module needs, written
 * so that it runs; the engine service modules issue owns this type (start, stop and the
 * notification side MonitoringModule uses are theirs to add).
 * <p>
 * The engine's monitoring: modules publish MBeans (health, statistics) through it on the
 * platform MBean server, where JMX clients (jconsole ...) read them.
 */
public class Monitoring {
    private static final Logger log = Logger.getLogger(Monitoring.class);

    private static final Monitoring INSTANCE = new Monitoring();

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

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
}
