/*
 * Resolves a missing-value handler by name from a fixed static list, with DeleteHandler available
 * as the default.
 */
package com.qualara.ae.sparkmlshell.missingvalues;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class MissingValuesHandlersSelector {

    static final Logger log = Logger.getLogger(MissingValuesHandlersSelector.class);

    /**
     * The same instance is both the default and the first list entry, so select("delete") returns
     * this exact object.
     */
    private static final MissingValuesHandler defaultHandler = new DeleteHandler();

    private static MissingValuesHandler[] handlers = {
        defaultHandler,
        new NoopHandler()
    };

    /**
     * A null or blank name returns null without logging. Matching is exact and case-sensitive
     * against the untrimmed name. An unknown name logs a warning and also returns null.
     */
    public static MissingValuesHandler select(final String name) {
        if((name == null) || (name.trim().length() == 0)) {
            return null;
        }

        for(final MissingValuesHandler handler : handlers) {
            if(handler.getName().equals(name)) {
                return handler;
            }
        }

        if(log.isEnabledFor(Level.WARN)) {
            log.warn("Cannot find missing values handler " + name);
        }

        return null;
    }


    public static MissingValuesHandler getDefaultHandler() {
        return defaultHandler;
    }
}
