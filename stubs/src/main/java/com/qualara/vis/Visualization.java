/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis;

import com.qualara.vis.specification.VisualizationSpecification;

/** A visualization built from its specification. */
public class Visualization {
    private final VisualizationSpecification mSpecification;

    public Visualization(VisualizationSpecification specification) {
        mSpecification = specification;
    }

    public VisualizationSpecification getSpecification() {
        return mSpecification;
    }
}
