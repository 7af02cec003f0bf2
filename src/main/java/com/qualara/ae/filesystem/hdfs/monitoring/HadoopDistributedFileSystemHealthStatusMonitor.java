package com.qualara.ae.filesystem.hdfs.monitoring;

import com.qualara.ae.hadoopcommon.ConfigUtils;
import com.qualara.utilities.config.Config;

import java.io.IOException;

import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Health of the engine's Hadoop file system, published as an MBean under
 * "com.qualara.ae:type=HealthStatus,name=HDFS". Reading an attribute probes the default file system
 * (does "/" exist?) when the last probe is older than hdfs.health.check.interval.ms (default
 * 60000); the check() operation probes at once.
 */
public class HadoopDistributedFileSystemHealthStatusMonitor {
    private static final Logger log = Logger.getLogger(HadoopDistributedFileSystemHealthStatusMonitor.class);

    public static final String OBJECT_NAME = "com.qualara.ae:type=HealthStatus,name=HDFS"; //$NON-NLS-1$

    public static final String STATUS_OK = "OK"; //$NON-NLS-1$
    public static final String STATUS_UNAVAILABLE = "UNAVAILABLE"; //$NON-NLS-1$
    public static final String STATUS_UNKNOWN = "UNKNOWN"; //$NON-NLS-1$

    /**
     * The attributes and the operation the MBean offers.
     */
    public interface HealthStatusMBean {
        /** @return OK, UNAVAILABLE or UNKNOWN (never probed) */
        String getStatus();

        /** @return whether the last probe reached the file system */
        boolean isHealthy();

        /** @return the URI of the default file system */
        String getFileSystemUri();

        /** @return when the last probe ran, millis since 1970, 0 when never */
        long getLastCheckTime();

        /** @return how long the last probe took in millis */
        long getResponseTimeMillis();

        /** @return the failure of the last probe, null when it succeeded */
        String getLastError();

        /** Probes now. @return the status */
        String check();
    }

    private final ObjectName objectName;

    private final Status status = new Status();

    public HadoopDistributedFileSystemHealthStatusMonitor() {
        try {
            objectName = new ObjectName(OBJECT_NAME);
        } catch (MalformedObjectNameException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the name the MBean is registered under
     */
    public ObjectName getObjectName() {
        return objectName;
    }

    /**
     * @return the MBean to register
     */
    public Object getMBean() {
        try {
            return new StandardMBean(status, HealthStatusMBean.class);
        } catch (NotCompliantMBeanException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Status implements HealthStatusMBean {
        private String state = STATUS_UNKNOWN;
        private String uri;
        private long lastCheck;
        private long responseTime;
        private String lastError;

        public synchronized String getStatus() {
            probeIfStale();
            return state;
        }

        public synchronized boolean isHealthy() {
            probeIfStale();
            return STATUS_OK.equals(state);
        }

        public synchronized String getFileSystemUri() {
            probeIfStale();
            return uri;
        }

        public synchronized long getLastCheckTime() {
            return lastCheck;
        }

        public synchronized long getResponseTimeMillis() {
            return responseTime;
        }

        public synchronized String getLastError() {
            return lastError;
        }

        public synchronized String check() {
            probe();
            return state;
        }

        private void probeIfStale() {
            long interval = Config.getInt("hdfs.health.check.interval.ms", 60000); //$NON-NLS-1$
            if (lastCheck == 0 || System.currentTimeMillis() - lastCheck >= interval) {
                probe();
            }
        }

        private void probe() {
            long start = System.currentTimeMillis();
            try {
                Configuration conf = ConfigUtils.buildConfiguration();
                uri = FileSystem.getDefaultUri(conf).toString();
                // FileSystem.get hands out a cached instance shared with others: it is not closed.
                FileSystem fs = FileSystem.get(conf);
                fs.exists(new Path("/")); //$NON-NLS-1$
                state = STATUS_OK;
                lastError = null;
            } catch (IOException e) {
                state = STATUS_UNAVAILABLE;
                lastError = e.toString();
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("HDFS health probe failed: " + e); //$NON-NLS-1$
                }
            } catch (RuntimeException e) {
                state = STATUS_UNAVAILABLE;
                lastError = e.toString();
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("HDFS health probe failed: " + e); //$NON-NLS-1$
                }
            }
            lastCheck = System.currentTimeMillis();
            responseTime = lastCheck - start;
        }
    }
}
