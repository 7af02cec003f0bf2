/*
 * Chooses the concrete SDP matrix class for a MatrixType. The no-argument methods take the type
 * held by the DEMatrixFactory base, while the static ones take it as an argument;
 * SDPSerializationUtils also calls the static ones when it reads matrices back.
 */
package com.qualara.ac.sdp.base;

import com.qualara.ac.descriptives.base.DEMatrixFactory;
import com.qualara.ac.descriptives.base.MatrixType;

/**
 * Creates empty SDP matrices of one storage type (dense unless told otherwise); see
 * com.qualara.ac.descriptives.base.DEMatrixFactory. Callers init the matrices they get.
 */
public class SDPMatrixFactory extends DEMatrixFactory {

    public SDPMatrixFactory() {
    }

    public SDPMatrixFactory(MatrixType matrixType) {
        super(matrixType);
    }

    @Override
    public <T> SDPSymMatrix<T> createSymMatrix() {
        return createSymMatrix(getMatrixType());
    }

    @Override
    public <T> SDPRectMatrix<T> createRectMatrix() {
        return createRectMatrix(getMatrixType());
    }

    /**
     * Only SPARSE picks the sparse class; any other value, null included, yields a dense matrix.
     */
    public static <T> SDPSymMatrix<T> createSymMatrix(MatrixType type) {
        if (type == MatrixType.SPARSE)
            return new SDPSparseSymMatrix<T>();
        return new SDPDenseSymMatrix<T>();
    }

    public static <T> SDPRectMatrix<T> createRectMatrix(MatrixType type) {
        if (type == MatrixType.SPARSE)
            return new SDPSparseRectMatrix<T>();
        return new SDPDenseRectMatrix<T>();
    }
}
