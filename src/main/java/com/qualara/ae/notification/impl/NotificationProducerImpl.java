package com.qualara.ae.notification.impl;

import com.qualara.ae.notification.Notification;
import com.qualara.ae.notification.NotificationConsumer;
import com.qualara.ae.notification.NotificationProducer;
import com.qualara.ae.notification.NotificationRegistrar;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * STAND-IN, see {@link Notification}.
 * <p>
 * Delivers published notifications to the registered consumers on one daemon thread, in
 * publishing order; a consumer that fails is logged and the others still get the notification.
 * Before {@link #start()} and after {@link #close()} notifications are delivered on the
 * publishing thread.
 */
public class NotificationProducerImpl implements NotificationProducer, NotificationRegistrar {
    private static final Logger log = Logger.getLogger(NotificationProducerImpl.class);

    private final CopyOnWriteArrayList<NotificationConsumer> consumers = new CopyOnWriteArrayList<NotificationConsumer>();

    private ExecutorService executor;

    @Override
    public void registerConsumer(NotificationConsumer consumer) {
        if (consumer != null) {
            consumers.addIfAbsent(consumer);
        }
    }

    @Override
    public void unregisterConsumer(NotificationConsumer consumer) {
        consumers.remove(consumer);
    }

    /**
     * Starts the delivery thread.
     */
    public synchronized void start() {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "notification-delivery"); //$NON-NLS-1$
                    t.setDaemon(true);
                    return t;
                }
            });
        }
    }

    /**
     * Delivers what is still queued (waiting up to 10 seconds) and stops the delivery thread.
     */
    public void close() {
        ExecutorService toStop;
        synchronized (this) {
            toStop = executor;
            executor = null;
        }
        if (toStop != null) {
            toStop.shutdown();
            try {
                if (!toStop.awaitTermination(10, TimeUnit.SECONDS) && log.isEnabledFor(Level.WARN)) {
                    log.warn("Notifications still being delivered at close"); //$NON-NLS-1$
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void publish(final Notification notification) {
        if (notification == null) {
            return;
        }
        synchronized (this) {
            if (executor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        deliver(notification);
                    }
                });
                return;
            }
        }
        deliver(notification);
    }

    private void deliver(Notification notification) {
        for (NotificationConsumer consumer : consumers) {
            try {
                consumer.consume(notification);
            } catch (RuntimeException e) {
                if (log.isEnabledFor(Level.ERROR)) {
                    log.error("Notification consumer " + consumer + " failed on " + notification, e); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }
}
