package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * The predicate of a tree node or rule: True, False, SimplePredicate, CompoundPredicate or
 * SimpleSetPredicate.
 */
@Copyright
public interface PREDICATE {
}
