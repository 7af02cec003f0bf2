/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.graphboard;

import com.qualara.vis.graphboard.vismodel.NviznModel;

/** The graphboard: its model, and whether its visualizations are being edited. */
public class Graphboard {
    private final NviznModel mModel = new NviznModel();
    private boolean mEditEnabled;

    public NviznModel getModel() {
        return mModel;
    }

    public boolean isEditEnabled() {
        return mEditEnabled;
    }
}
