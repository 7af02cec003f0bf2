package com.qualara.ae.execplanreporting.impl;

import com.qualara.ae.filesystem.FileSystemProvider;
import com.qualara.ae.filesystem.FsStoreFolder;
import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationConsumer;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.path.Path;
import com.qualara.utilities.services.ServiceRegistrar;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reports the execution plans the engine runs. For each notification of type
 * {@value #EXECUTION_PLAN} it writes a plain text report: the execution id (property
 * "executionId"), the time and every property of the notification (the plan's steps, streams,
 * parameters ...), one "key: value" line each. The report goes to the log (INFO) and, when a
 * FileSystemProvider service is registered, into the file "&lt;executionId&gt;.report" of the
 * folder execplan.report.folder (default "&lt;root.folder.path&gt;/execplanreports", the analytic
 * root defaulting to "~/analytic-root"), a later report of the same execution replacing it.
 */
public class ExecPlanReport implements NotificationConsumer {
    private static final Logger log = Logger.getLogger(ExecPlanReport.class);

    /** The notification type that carries an execution plan. */
    public static final String EXECUTION_PLAN = "execution.plan"; //$NON-NLS-1$

    /** The property naming the execution. */
    public static final String EXECUTION_ID = "executionId"; //$NON-NLS-1$

    public static final String FOLDER_KEY = "execplan.report.folder"; //$NON-NLS-1$

    private static final String SUFFIX = ".report"; //$NON-NLS-1$

    @Override
    public void consume(Notification notification) {
        if (!EXECUTION_PLAN.equals(notification.getType())) {
            return;
        }
        Object id = notification.get(EXECUTION_ID);
        String executionId = id == null ? "unknown-" + notification.getTime() : String.valueOf(id); //$NON-NLS-1$
        String report = format(executionId, notification);
        if (log.isEnabledFor(Level.INFO)) {
            log.info(report);
        }
        FileSystemProvider fs = ServiceRegistrar.get().getServiceOrNull(FileSystemProvider.class);
        if (fs != null) {
            final FileSystemProvider provider = fs;
            String root = Config.getString("root.folder.path", System.getProperty("user.home") + "/analytic-root"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            Path folder = new Path(Config.getString(FOLDER_KEY, root + "/execplanreports")); //$NON-NLS-1$
            try {
                new FsStoreFolder(new FsStoreFolder.ProviderSupplier() {
                    public FileSystemProvider get() {
                        return provider;
                    }
                }, folder, SUFFIX).put(executionId, report.getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Cannot write the execution plan report of " + executionId + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    private static String format(String executionId, Notification notification) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); //$NON-NLS-1$
        time.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        StringBuilder sb = new StringBuilder();
        sb.append("Execution plan report").append('\n'); //$NON-NLS-1$
        sb.append("execution: ").append(executionId).append('\n'); //$NON-NLS-1$
        sb.append("time: ").append(time.format(new Date(notification.getTime()))).append('\n'); //$NON-NLS-1$
        for (Map.Entry<String, Object> e : notification.getProperties().entrySet()) {
            if (!EXECUTION_ID.equals(e.getKey())) {
                sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n'); //$NON-NLS-1$
            }
        }
        return sb.toString();
    }
}
