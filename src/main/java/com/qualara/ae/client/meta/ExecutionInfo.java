package com.qualara.ae.client.meta;

import java.util.Locale;

/**
 * What a client says about an execution it submits: the program (ASL) to run, the project it
 * belongs to, a description, the locale of its messages, whether a failure leaves a core dump
 * and whether the client waits for the end.
 */
public abstract class ExecutionInfo
{
    public abstract String getProgram();

    public abstract String getProject();

    public abstract String getDescription();

    public abstract Locale getLocale();

    public abstract boolean coreDump();

    public abstract boolean isAsynchronous();
}
