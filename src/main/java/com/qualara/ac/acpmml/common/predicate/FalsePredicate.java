package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acpmml.record.EncodedRecord;

/**
 * The PMML False predicate: always false, tests no field. One shared instance, {@link #FALSE}.
 */
public class FalsePredicate extends AbstractPredicate implements ScorePredicate {

    /** The shared instance. */
    public static final FalsePredicate FALSE = new FalsePredicate();

    private FalsePredicate() {
    }

    @Override
    public PredicateType getPredicateType() {
        return PredicateType.FalsePredicate;
    }

    @Override
    public PredicateResult evaluate(EncodedRecord record) {
        return PredicateResult.False;
    }

    @Override
    public String toString() {
        return "FalsePredicate";
    }
}
