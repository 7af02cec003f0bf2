/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.facet;

import com.qualara.vis.specification.Specification;

/** A reference to a variable. */
public class VariableReferenceSpecification extends Specification {
    public VariableReferenceSpecification(Specification parent, Specification reference) {
        super(parent, null);
        setReference(reference);
    }

    public void setReference(Specification reference) {
        setReference("reference", reference);
    }
}
