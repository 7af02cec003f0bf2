package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.record.EncodedRecord;

/**
 * A PMML predicate (SimplePredicate, CompoundPredicate, SimpleSetPredicate, True, False) that is
 * evaluated against an encoded record. Evaluation is three-valued: a predicate that cannot be
 * decided, e.g. because its field is missing, gives {@link PredicateResult#Unknown}.
 */
public interface ScorePredicate {

    /**
     * Returns the kind of this predicate.
     * 
     * @return the predicate type
     */
    PredicateType getPredicateType();

    /**
     * Evaluates this predicate on an encoded record.
     * 
     * @param record the encoded record; fields are read through the value index of the variables
     * @return True, False, Unknown (or SurrogateTrue for a surrogate that decided through a
     *         fallback child)
     */
    PredicateResult evaluate(EncodedRecord record);

    /**
     * Returns the variable this predicate tests, or null when it tests no field (True, False).
     * 
     * @return the split variable
     */
    Variable getSplitVar();
}
