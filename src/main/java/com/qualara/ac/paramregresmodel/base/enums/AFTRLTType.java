package com.qualara.ac.paramregresmodel.base.enums;

/**
 * The kind of parametric regression model: accelerated failure time (AFT), recurrent lifetime
 * with frailty (RLT), or the AFT model fitted to recurrent data (RLTAFT).
 */
public enum AFTRLTType {
    AFT,
    RLT,
    RLTAFT
}
