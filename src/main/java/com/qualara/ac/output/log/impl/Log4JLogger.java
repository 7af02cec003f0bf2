/*
 * Adapts the project's Logger interface to a Log4j 2 logger named after the given class. log goes
 * to info level, and debug and trace go to their matching levels.
 */
package com.qualara.ac.output.log.impl;

import com.qualara.ac.output.log.Logger;

import org.apache.logging.log4j.LogManager;

public class Log4JLogger implements Logger {
    private final org.apache.logging.log4j.Logger log4j;
    
    public Log4JLogger(Class<?> clazz) {
        log4j = LogManager.getLogger(clazz);
    }
    
    @Override
    public void log(String message) {
        log4j.info(message);
    }
    
    @Override
    public void debug(String message) {
        log4j.debug(message);
    }
    
    @Override
    public void debug(String message, Throwable t) {
        log4j.debug(message, t);
    }
    
    @Override
    public void trace(String message) {
        log4j.trace(message);
    }

    /**
     * The facet is not passed on, so the message is traced as in the single-argument form.
     */
    @Override
    public void trace(String message, LogFacet facet) {
        log4j.trace(message);        
    }
}
