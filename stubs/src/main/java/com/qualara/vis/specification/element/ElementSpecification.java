/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.element;

import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.data.VariableSpecification;

/** A graphic element (bars, points ...) drawn over an x and a y variable. */
public class ElementSpecification extends Specification {
    public ElementSpecification(Specification parent, String id) {
        super(parent, id);
    }

    public VariableSpecification getX() {
        return (VariableSpecification) getReference("x");
    }

    public void setX(VariableSpecification x) {
        setReference("x", x);
    }

    public VariableSpecification getY() {
        return (VariableSpecification) getReference("y");
    }

    public void setY(VariableSpecification y) {
        setReference("y", y);
    }
}
