/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.facet;

import com.qualara.vis.specification.Specification;

/** Splits the visualization into panels. */
public class FacetingSpecification extends Specification {
    public FacetingSpecification(Specification parent) {
        super(parent, null);
    }
}
