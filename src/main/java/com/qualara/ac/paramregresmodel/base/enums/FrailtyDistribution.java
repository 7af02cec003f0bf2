package com.qualara.ac.paramregresmodel.base.enums;

/**
 * The distribution of the frailty of a recurrent lifetime model.
 */
public enum FrailtyDistribution {
    Gamma,
    InverseGaussian
}
