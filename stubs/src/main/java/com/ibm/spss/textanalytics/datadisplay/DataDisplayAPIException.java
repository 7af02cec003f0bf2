/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), see DataDisplayAPI.
 */
package com.ibm.spss.textanalytics.datadisplay;

/**
 * A data display request that cannot be answered (an unknown collection or document, a
 * collection that cannot be read).
 */
public class DataDisplayAPIException extends Exception {
    private static final long serialVersionUID = 1L;

    public DataDisplayAPIException(String message) {
        super(message);
    }

    public DataDisplayAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
