/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), which no public registry
 * serves. Written from what this program calls.
 */
package com.ibm.spss.textanalytics.extractor;

/**
 * The text-analytics engine could not load or use its model.
 */
public class ExtractorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExtractorException(String message) {
        super(message);
    }

    public ExtractorException(String message, Throwable cause) {
        super(message, cause);
    }
}
