/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.data;

import com.qualara.vis.specification.Specification;

/** A variable of the visualization. */
public class VariableSpecification extends Specification {
    public VariableSpecification(Specification parent, String id) {
        super(parent, id);
    }
}
