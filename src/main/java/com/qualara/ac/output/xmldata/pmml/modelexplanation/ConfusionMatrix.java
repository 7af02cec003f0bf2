/*
 * Pairs the class labels of a confusion matrix with its Matrix; ClassLabels.getList keeps the
 * quotes and returns null without an array, and either part may be unset.
 */
package com.qualara.ac.output.xmldata.pmml.modelexplanation;

import com.qualara.ac.output.xmldata.copyright.Copyright;
import com.qualara.ac.output.xmldata.pmml.cluster.ClassLabels;
import com.qualara.ac.output.xmldata.pmml.cluster.Matrix;

@Copyright
public class ConfusionMatrix {
    private ClassLabels classLabels;
    private Matrix matrix;

    public ClassLabels getClassLabels() {
        return classLabels;
    }

    public void setClassLabels(ClassLabels classLabels) {
        this.classLabels = classLabels;
    }

    public Matrix getMatrix() {
        return matrix;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }
}
