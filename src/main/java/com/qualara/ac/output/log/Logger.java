/*
 * Logging contract of the output library: plain log, debug with an optional Throwable, and trace
 * optionally tagged with a LogFacet.
 */
package com.qualara.ac.output.log;

import com.qualara.ac.output.log.impl.LogFacet;

/**
 * The log of the output library.
 */
public interface Logger {
    void log(String message);

    void debug(String message);

    void debug(String message, Throwable t);

    void trace(String message);

    void trace(String message, LogFacet facet);
}
