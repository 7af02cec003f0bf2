/*
 * Stand-in for the output charting engine (com.qualara.output.vis.charting), a renderer that is not
 * rebuilt: it draws a chart's categories and values as plain bars.
 */
package com.qualara.output.vis.charting;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** Hands a chart's mouse events to the listeners that accept them. */
public class ViewInteractivity {
    private final List<ViewInteractivityListener> mListeners = new ArrayList<ViewInteractivityListener>();

    public void addInteractivityListener(ViewInteractivityListener listener) {
        mListeners.add(listener);
    }

    public void removeInteractivityListener(ViewInteractivityListener listener) {
        mListeners.remove(listener);
    }

    void fire(ViewInteractivityListener.InteractivityEvent event, JSONObject hit) {
        for (ViewInteractivityListener l : new ArrayList<ViewInteractivityListener>(mListeners))
            if (Boolean.TRUE.equals(l.accept(event)))
                l.update(event, hit);
    }
}
