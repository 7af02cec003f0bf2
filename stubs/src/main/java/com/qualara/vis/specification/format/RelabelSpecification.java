/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.format;

import com.qualara.vis.specification.Specification;

/** Shows a data value under another label. */
public class RelabelSpecification extends Specification {
    private final String mFrom;
    private final String mTo;

    public RelabelSpecification(Specification parent, String from, String to) {
        super(parent, null);
        mFrom = from;
        mTo = to;
    }

    public String getFrom() {
        return mFrom;
    }

    public String getTo() {
        return mTo;
    }
}
