package com.qualara.ac.acpmml.model.svm;

import java.util.ArrayList;
import java.util.List;

/**
 * The PMML VectorFields: the inputs the support vectors are over, each a FieldRef or a
 * CategoricalPredictor (an indicator of one category), in order. Their sparse indices are 1 to n.
 */
public class VectorFields {

    private final List<Object> vectorFields = new ArrayList<Object>();
    private final List<Integer> indices = new ArrayList<Integer>();

    /**
     * Appends a field, a FieldRef or a CategoricalPredictor.
     */
    public void addVectorField(Object field) {
        vectorFields.add(field);
        indices.add(vectorFields.size());
    }

    public List<Object> getVectorFields() {
        return vectorFields;
    }

    /**
     * @return the 1-based sparse index of each field, in field order
     */
    public List<Integer> getIndices() {
        return indices;
    }
}
