/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.graphboard.vismodel;

import java.util.ArrayList;
import java.util.List;

/** The graphboard model; its listeners are told of each change. */
public class NviznModel {
    private final List<NviznModelEventListener> mListeners = new ArrayList<NviznModelEventListener>();

    public void addListener(NviznModelEventListener listener) {
        mListeners.add(listener);
    }
}
