/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.component;

import com.qualara.vis.Visualization;

/**
 * Shows a visualization; refresh draws it again after its specification changed (this stand-in
 * draws nothing).
 */
public class VisualizationComponent {
    private final Visualization mVisualization;

    public VisualizationComponent(Visualization visualization) {
        mVisualization = visualization;
    }

    public Visualization getVisualization() {
        return mVisualization;
    }

    public void refresh() {
        // the stand-in draws nothing, so there is nothing to draw again
    }
}
