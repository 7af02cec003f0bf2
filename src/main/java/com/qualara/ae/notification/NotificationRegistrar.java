package com.qualara.ae.notification;

/**
 * STAND-IN, see {@link Notification}.
 * <p>
 * The service consumers register with to receive notifications.
 */
public interface NotificationRegistrar {

    /**
     * Adds a consumer; a consumer registered twice receives each notification once.
     */
    void registerConsumer(NotificationConsumer consumer);

    /**
     * Removes a consumer; an unknown one is ignored.
     */
    void unregisterConsumer(NotificationConsumer consumer);
}
