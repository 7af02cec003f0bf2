/*
 * Stand-in for the output charting engine (com.qualara.output.vis.charting), a renderer that is not
 * rebuilt: it draws a chart's categories and values as plain bars.
 */
package com.qualara.output.vis.charting;

import com.ibm.json.java.JSONObject;

/** Told of the mouse events of a chart that it accepts, with what they hit. */
public interface ViewInteractivityListener {

    /** The events a chart reports. */
    enum InteractivityEvent {
        MouseClicked, MouseMoved
    }

    Boolean accept(InteractivityEvent event);

    void update(InteractivityEvent event, JSONObject jsonObject);
}
