/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.legend;

import com.qualara.vis.specification.Specification;

/** A legend. */
public class LegendSpecification extends Specification {
    public LegendSpecification(Specification parent) {
        super(parent, null);
    }
}
