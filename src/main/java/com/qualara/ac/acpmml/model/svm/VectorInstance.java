package com.qualara.ac.acpmml.model.svm;

/**
 * A PMML VectorInstance of the vector dictionary: its id and its values as a sparse array.
 */
public class VectorInstance {

    private final String id;
    private final RealSparseArray realSparseArray;

    public VectorInstance(String id, RealSparseArray realSparseArray) {
        this.id = id;
        this.realSparseArray = realSparseArray;
    }

    public String getId() {
        return id;
    }

    public RealSparseArray getRealSparseArray() {
        return realSparseArray;
    }
}
