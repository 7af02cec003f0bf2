/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification.data;

import com.qualara.vis.specification.Specification;

/** A variable read from the data source, categorical or continuous. */
public class SourceVariableSpecification extends VariableSpecification {
    private final boolean mCategorical;

    public SourceVariableSpecification(Specification parent, String id, boolean categorical) {
        super(parent, id);
        mCategorical = categorical;
    }

    public boolean getCategorical() {
        return mCategorical;
    }
}
