package com.qualara.ac.paramregresmodel.base.enums;

/**
 * The jobs of the parametric regression: data preparation (with a summary of recurrent subjects
 * first), start values and scale, estimation, the reported log-likelihood of each fitted
 * distribution, the recurrent data's AFT fit, the Hessian, and the Cox-Snell residuals of the
 * goodness of fit.
 */
public enum MapReduceJob {
    UNKNOWN,
    DATA_PREP_SUMMARY,
    DATA_PREP,
    INITVALUE,
    INITVALUESCALE,
    ESTIMATION,
    COMP_REPORTLL,
    COMP_RLTAFT,
    COMP_HESS,
    MODEL_EVAL_BIN,
    MODEL_EVAL_SURVIVE;

    /**
     * Exact match on the constant name; an unknown or null name gives UNKNOWN.
     */
    public static MapReduceJob fromString(String name) {
        for (MapReduceJob job : values()) {
            if (job.name().equals(name)) {
                return job;
            }
        }
        return UNKNOWN;
    }
}
