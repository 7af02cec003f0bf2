/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.exception;

/** A visualization could not be built or changed. */
@SuppressWarnings("serial")
public class VisualizationException extends Exception {
    public VisualizationException(String message) {
        super(message);
    }
}
