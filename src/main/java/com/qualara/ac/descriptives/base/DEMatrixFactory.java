/*
 * Hands out empty dense or sparse matrices, symmetric or rectangular. The instance methods use the
 * type fixed at construction. The static methods take the type as an argument;
 * DESerializationUtils passes them the type it reads.
 */
package com.qualara.ac.descriptives.base;

/**
 * Creates empty matrices of one storage type (dense unless told otherwise). Callers init the
 * matrices they get.
 */
public class DEMatrixFactory {

    private final MatrixType matrixType;

    public DEMatrixFactory() {
        this(MatrixType.DENSE);
    }

    public DEMatrixFactory(MatrixType matrixType) {
        // A null type falls back to dense, so matrixType is never null.
        this.matrixType = matrixType == null ? MatrixType.DENSE : matrixType;
    }

    public MatrixType getMatrixType() {
        return matrixType;
    }

    public <T> DESymMatrix<T> createSymMatrix() {
        return createSymMatrix(matrixType);
    }

    public <T> DERectMatrix<T> createRectMatrix() {
        return createRectMatrix(matrixType);
    }

    public static <T> DESymMatrix<T> createSymMatrix(MatrixType type) {
        // Every type other than SPARSE, null included, yields the dense implementation.
        if (type == MatrixType.SPARSE)
            return new DESparseSymMatrix<T>();
        return new DEDenseSymMatrix<T>();
    }

    public static <T> DERectMatrix<T> createRectMatrix(MatrixType type) {
        if (type == MatrixType.SPARSE)
            return new DESparseRectMatrix<T>();
        return new DEDenseRectMatrix<T>();
    }
}
