/*
 * Wraps a single StructureLearning reference, which is null until setStructureLearning is called.
 */
package com.qualara.ac.output.xmldata.pmml.bayesnetmodel;

public class BayesNetSettings {
    private StructureLearning structureLearning;

    public StructureLearning getStructureLearning() {
        return structureLearning;
    }

    public void setStructureLearning(StructureLearning structureLearning) {
        this.structureLearning = structureLearning;
    }
}
