/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.aesthetic;

import com.qualara.vis.specification.Specification;
import com.qualara.vis.specification.data.VariableSpecification;

/** Colours an element by a variable, over a domain of variables. */
public class ColorAestheticSpecification extends Specification {
    private final DomainSpecification mDomain;

    public ColorAestheticSpecification(Specification parent, VariableSpecification variable) {
        super(parent, null);
        setVariable(variable);
        mDomain = new DomainSpecification(this);
    }

    public void setVariable(VariableSpecification variable) {
        setReference("variable", variable);
    }

    public DomainSpecification getDomain() {
        return mDomain;
    }
}
