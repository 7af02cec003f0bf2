package com.qualara.ae.notification;

/**
 * STAND-IN, see {@link Notification}.
 * <p>
 * The service the engine publishes notifications through.
 */
public interface NotificationProducer {

    /**
     * Hands the notification to every registered consumer, in publishing order.
     */
    void publish(Notification notification);
}
