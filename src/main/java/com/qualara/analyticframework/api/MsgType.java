package com.qualara.analyticframework.api;

/**
 * Severity of a message sent to the execution listener.
 */
public enum MsgType {
    TRACE, INFO, WARN, ERROR
}
