package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acpmml.record.EncodedRecord;

/**
 * The PMML True predicate: always true, tests no field. One shared instance, {@link #TRUE}.
 */
public class TruePredicate extends AbstractPredicate implements ScorePredicate {

    /** The shared instance. */
    public static final TruePredicate TRUE = new TruePredicate();

    private TruePredicate() {
    }

    @Override
    public PredicateType getPredicateType() {
        return PredicateType.TruePredicate;
    }

    @Override
    public PredicateResult evaluate(EncodedRecord record) {
        return PredicateResult.True;
    }

    @Override
    public String toString() {
        return "TruePredicate";
    }
}
