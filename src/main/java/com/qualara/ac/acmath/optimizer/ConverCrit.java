package com.qualara.ac.acmath.optimizer;

/**
 * Why an optimizer of this package stopped; the same reasons, in the same order, as
 * {@link com.qualara.ac.acmath.optimizer.common.ConverCrit}.
 */
public enum ConverCrit {

    NOT_ALL, ALL_CONVERGED, MAX_STEPHALVING, COMPLETE_SEPARATION,
    QUASI_SEPARATION, REDUNDANT_HESSIAN, MAX_ITERATIONS, NO_ITERATIONS,
    ALL_BUTHESSCONV, MAX_LINESEARCHITERS, INVALIDSTATS;

    /**
     * @return the reason of the same name as reason (null for null)
     */
    public static ConverCrit fromCommon(com.qualara.ac.acmath.optimizer.common.ConverCrit reason) {
        return reason == null ? null : valueOf(reason.name());
    }
}
