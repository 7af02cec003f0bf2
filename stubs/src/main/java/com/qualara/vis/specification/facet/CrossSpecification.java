/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.facet;

import com.qualara.vis.specification.Specification;

/** Crosses the variables referenced under it into panels. */
public class CrossSpecification extends Specification {
    public CrossSpecification(Specification parent) {
        super(parent, null);
    }
}
