/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.label;

import com.qualara.vis.specification.Specification;

/** Labels describing a target variable. */
public class DescriptionGroupSpecification extends Specification {
    public DescriptionGroupSpecification(Specification parent) {
        super(parent, null);
    }

    public void setTarget(Specification target) {
        setReference("target", target);
    }
}
