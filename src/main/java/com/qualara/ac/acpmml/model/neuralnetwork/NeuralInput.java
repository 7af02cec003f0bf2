package com.qualara.ac.acpmml.model.neuralnetwork;

import com.qualara.ac.acpmml.transformations.TransformVar;

/**
 * A PMML NeuralInput: the id other neurons connect from and the derived field that computes the
 * input value.
 */
public class NeuralInput {

    private final String id;
    private final TransformVar derivedField;

    public NeuralInput(String id, TransformVar derivedField) {
        this.id = id;
        this.derivedField = derivedField;
    }

    public String getId() {
        return id;
    }

    public TransformVar getDerivedField() {
        return derivedField;
    }

    @Override
    public String toString() {
        return "NeuralInput [id=" + id + ", derivedField=" + (derivedField != null ? derivedField.getName() : null)
                + "]";
    }
}
