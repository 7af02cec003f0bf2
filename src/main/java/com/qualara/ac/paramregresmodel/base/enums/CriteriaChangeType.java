package com.qualara.ac.paramregresmodel.base.enums;

/**
 * Whether a convergence criterion is an absolute or a relative change.
 */
public enum CriteriaChangeType {
    Absolute,
    Relative
}
