/*
 * Stand-in for the output charting engine (com.qualara.output.vis.charting), a renderer that is not
 * rebuilt: it draws a chart's categories and values as plain bars.
 */
package com.qualara.output.vis.charting;

/** Told when a chart component's state (its selection) changed. */
public interface ComponentStateListener {
    void componentStateChanged(OutputVisComponent component);
}
