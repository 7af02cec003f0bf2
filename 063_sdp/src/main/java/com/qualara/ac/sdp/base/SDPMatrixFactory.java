package com.qualara.ac.sdp.base;

/**
 * Creates empty matrices of one storage type (dense unless told otherwise). Callers init the
 * matrices they get.
 */
public class SDPMatrixFactory {

    private final MatrixType matrixType;

    public SDPMatrixFactory() {
        this(MatrixType.DENSE);
    }

    public SDPMatrixFactory(MatrixType matrixType) {
        this.matrixType = matrixType == null ? MatrixType.DENSE : matrixType;
    }

    public MatrixType getMatrixType() {
        return matrixType;
    }

    public <T> SDPSymMatrix<T> createSymMatrix() {
        return createSymMatrix(matrixType);
    }

    public <T> SDPRectMatrix<T> createRectMatrix() {
        return createRectMatrix(matrixType);
    }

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
