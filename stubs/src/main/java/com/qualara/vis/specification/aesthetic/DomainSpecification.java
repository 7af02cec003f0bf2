/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.aesthetic;

import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.facet.VariableReferenceSpecification;

/** The variables an aesthetic's values come from. */
public class DomainSpecification extends Specification {
    public DomainSpecification(Specification parent) {
        super(parent, null);
    }

    public VariableReferenceSpecification[] getVariableReferences() {
        return (VariableReferenceSpecification[]) findDescendantsOfType(VariableReferenceSpecification.class);
    }
}
