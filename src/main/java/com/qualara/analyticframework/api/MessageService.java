package com.qualara.analyticframework.api;

/**
 * Lets a director or component send messages to the application's execution listener.
 */
public interface MessageService {
    void sendMessage(Message message);
}
