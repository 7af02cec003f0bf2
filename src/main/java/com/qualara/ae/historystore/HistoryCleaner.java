package com.qualara.ae.historystore;

import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationConsumer;
import com.qualara.ae.orchestrator.history.HistoryStore;
import com.qualara.utilities.config.Config;
import com.qualara.utilities.services.ServiceRegistrar;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Keeps the execution history from growing without end. Registered as a notification consumer,
 * it cleans the registered HistoryStore when notifications arrive, at most once per
 * history.clean.interval.ms (default 3600000, one hour): records older than
 * history.max.age.days (default 30) are deleted, then the oldest ones beyond
 * history.max.entries (default 1000) records. A value of 0 or less turns a limit off.
 */
public class HistoryCleaner implements NotificationConsumer {
    private static final Logger log = Logger.getLogger(HistoryCleaner.class);

    private static final long MILLIS_PER_DAY = 24L * 3600L * 1000L;

    private long lastClean = 0;

    @Override
    public void consume(Notification notification) {
        long interval = Config.getInt("history.clean.interval.ms", 3600000); //$NON-NLS-1$
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (lastClean != 0 && now - lastClean < interval) {
                return;
            }
            lastClean = now;
        }
        HistoryStore store = ServiceRegistrar.get().getServiceOrNull(HistoryStore.class);
        if (store != null) {
            try {
                clean(store);
            } catch (RuntimeException e) {
                if (log.isEnabledFor(Level.WARN)) {
                    log.warn("Cleaning the execution history failed: " + e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Applies the age and count limits to the store now.
     *
     * @return the number of records deleted
     */
    public int clean(HistoryStore store) {
        int maxAgeDays = Config.getInt("history.max.age.days", 30); //$NON-NLS-1$
        int maxEntries = Config.getInt("history.max.entries", 1000); //$NON-NLS-1$
        long now = System.currentTimeMillis();
        int deleted = 0;
        List<String> ids = store.list();
        int remaining = ids.size();
        for (String id : ids) {
            boolean tooOld = maxAgeDays > 0 && now - store.getLastModified(id) > maxAgeDays * MILLIS_PER_DAY;
            boolean tooMany = maxEntries > 0 && remaining > maxEntries;
            if (!tooOld && !tooMany) {
                // ids are oldest first: the rest is younger and within the count
                break;
            }
            if (store.delete(id)) {
                deleted++;
            }
            remaining--;
        }
        if (deleted > 0 && log.isEnabledFor(Level.INFO)) {
            log.info("Execution history cleaned: " + deleted + " record(s) deleted"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return deleted;
    }
}
