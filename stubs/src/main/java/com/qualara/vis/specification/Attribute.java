/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification;

/** An attribute value of a specification. */
public class Attribute {
    private final String mValue;

    public Attribute(String value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue;
    }
}
