package com.qualara.ac.paramregresmodel.base.enums;

/**
 * The distribution of the lifetimes of a parametric regression model; AUTO fits each and selects
 * one.
 */
public enum DistributionType {
    AUTO,
    EXPONENTIAL,
    WEIBULL,
    LOGNORMAL,
    LOGLOGISTIC
}
