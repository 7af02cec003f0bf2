/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.label;

import com.qualara.vis.specification.Specification;

/** A text shown in the visualization. */
public class TextSpecification extends Specification {
    private String mText;

    public TextSpecification(Specification parent, String text) {
        super(parent, null);
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }
}
