package com.qualara.ac.acmath;

import com.qualara.math.matrix.DenseSymMatrix;

/**
 * Eigen decomposition of a symmetric matrix and its nearest positive definite matrix; see
 * {@link com.qualara.ac.acmath.util.EigenValues}.
 */
public class EigenValues extends com.qualara.ac.acmath.util.EigenValues {

    /**
     * Decomposes the symmetric matrix (see {@link com.qualara.ac.acmath.util.EigenValues}).
     */
    public EigenValues(DenseSymMatrix matrix, double tol, int maxIter) {
        super(matrix, tol, maxIter);
    }
}
