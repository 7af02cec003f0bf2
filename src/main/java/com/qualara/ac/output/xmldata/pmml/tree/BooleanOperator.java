package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * The operator joining the predicates of a CompoundPredicate.
 */
@Copyright
public enum BooleanOperator {
    or, and, xor, surrogate
}
