/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification;

/** The top of a specification tree. */
public class VisualizationSpecification extends Specification {
    public VisualizationSpecification() {
        super(null, "visualization");
    }

    /** The descendant with the id, null when there is none. */
    public Specification getSpecification(String id) {
        for (Specification s : findDescendantsOfType(Specification.class))
            if (id.equals(s.getId()))
                return s;
        return null;
    }
}
