/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.implementation.swingControllers;

/** Places Swing controls over a drawn visualization. */
public class SwingController {
    /** Where a control goes. */
    public enum LayoutStrategyType {
        topLeft, topRight, bottomLeft, bottomRight
    }
}
