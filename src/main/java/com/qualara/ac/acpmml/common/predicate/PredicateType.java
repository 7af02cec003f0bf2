package com.qualara.ac.acpmml.common.predicate;

/**
 * Kinds of predicates, one per PMML predicate element.
 */
public enum PredicateType {
    Unknown, SimplePredicate, CompoundPredicate, SimpleSetPredicate, TruePredicate, FalsePredicate;
}
