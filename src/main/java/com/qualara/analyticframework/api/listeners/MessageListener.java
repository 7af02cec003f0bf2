package com.qualara.analyticframework.api.listeners;

import com.qualara.analyticframework.api.Message;

/**
 * Receives the messages that a director or component of a module sends.
 */
public interface MessageListener extends ExecutionListener {
    void onMessage(String moduleId, String entityId, Message message);
}
