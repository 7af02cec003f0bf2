package com.qualara.ae.notification;

/**
 * STAND-IN, see {@link Notification}.
 * <p>
 * Receives the notifications the engine publishes, once registered with the
 * {@link NotificationRegistrar}. Notifications arrive one at a time, in the order they were
 * published, on the notification service's thread.
 */
public interface NotificationConsumer {

    /**
     * Handles one notification; a consumer ignores the types it has no use for.
     */
    void consume(Notification notification);
}
