/*
 * Lists the link function kinds, from UNKNOWN to GEN_LOGIT. fromString returns the constant whose
 * name equals the string exactly, case included, and null when none does, which covers a null
 * argument.
 */
package com.qualara.ac.acregres;

public enum LinkFunctionType {
    UNKNOWN,
    COMPL_LOG_LOG,
    IDENTITY, LOG,
    LOG_COMPL,
    LOGIT,
    NEG_BINOMIAL,
    NEG_LOG_LOG,
    ODDS_POWER,
    POWER,
    PROBIT,
    CUMUL_CAUCHIT,
    CUMUL_COMPL_LOG_LOG,
    CUMUL_LOGIT,
    CUMUL_NEG_LOG_LOG,
    CUMUL_PROBIT,
    GEN_LOGIT;

    public static LinkFunctionType fromString(String value) {
        for (LinkFunctionType type : LinkFunctionType.values()) {
            if (type.name().equals(value)) {
                return type;
            }
        }
        return null;
    }

}
