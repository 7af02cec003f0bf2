package com.qualara.ac.acmath.optimizer;

/**
 * How the Hessian is computed: expected (Fisher scoring), observed (Newton-Raphson), or Fisher
 * scoring for the first iterations and Newton-Raphson after them (hybrid). The same methods as
 * {@link com.qualara.ac.acmath.optimizer.common.HessianCompMethod}.
 */
public enum HessianCompMethod {

    FISHER_SCORING, NEWTON_RAPHSON, HYBRID;

    /**
     * @return the method of the same name as method (null for null)
     */
    public static HessianCompMethod fromCommon(com.qualara.ac.acmath.optimizer.common.HessianCompMethod method) {
        return method == null ? null : valueOf(method.name());
    }
}
