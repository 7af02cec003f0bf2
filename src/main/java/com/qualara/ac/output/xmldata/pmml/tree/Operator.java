/*
 * Holds eight constants: six value comparisons followed by two missing-value checks.
 */
package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * The operator of a SimplePredicate.
 */
@Copyright
public enum Operator {
    equal, notEqual, lessThan, lessOrEqual, greaterThan, greaterOrEqual, isMissing, isNotMissing
}
