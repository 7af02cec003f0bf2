/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.dimension;

import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.data.VariableSpecification;

/** An axis dimension, clustered by a variable. */
public class DimensionSpecification extends Specification {
    public DimensionSpecification(Specification parent) {
        super(parent, null);
    }

    public void setClusterVariable(VariableSpecification variable) {
        setReference("cluster", variable);
    }
}
