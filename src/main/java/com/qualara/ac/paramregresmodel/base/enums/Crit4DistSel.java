package com.qualara.ac.paramregresmodel.base.enums;

/**
 * The information criterion that selects the distribution when several are fitted.
 */
public enum Crit4DistSel {
    AIC,
    AICC,
    BIC
}
