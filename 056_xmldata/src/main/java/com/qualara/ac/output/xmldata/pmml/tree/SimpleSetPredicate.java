package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;

/**
 * Declares no members; it only implements PREDICATE.
 */
@Copyright
public class SimpleSetPredicate implements PREDICATE {

}
