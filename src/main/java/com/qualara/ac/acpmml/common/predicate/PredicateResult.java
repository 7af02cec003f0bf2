package com.qualara.ac.acpmml.common.predicate;

/**
 * Result of evaluating a predicate. Unknown stands for a result that cannot be decided because
 * a value is missing; SurrogateTrue is a True reached through a surrogate (fallback) predicate.
 */
public enum PredicateResult {
    True, False, Unknown, SurrogateTrue;
}
