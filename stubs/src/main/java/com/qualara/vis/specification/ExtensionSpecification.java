/*
 * Stand-in for the visualisation engine (com.qualara.vis), a renderer that is not rebuilt: the
 * members the client views call, over a plain tree of specifications.
 */
package com.qualara.vis.specification;

import java.util.Map;

/** Extra key/value settings of its parent. */
public class ExtensionSpecification extends Specification {
    private final Map<String, String> mValues;

    public ExtensionSpecification(Specification parent, Map<String, String> values) {
        super(parent, null);
        mValues = values;
    }

    public String get(String key) {
        return mValues.get(key);
    }
}
