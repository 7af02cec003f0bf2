/*
 * A regression term that adds its coefficient when the input's encoded category equals this
 * predictor's category code, and 0 otherwise. It reads the value either from a derived transform
 * or from the record field at the variable's value index.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

public class CategoricalPredictor extends Predictor {

	protected int value = -1;

    public CategoricalPredictor(Variable var, int value, double coefficient) {
        super(var, coefficient);
        this.value = value;
    }

    public double getValue() {
        return value;
    }

	@Override
	double getEvaluation(Record inputRecord, boolean isEncoded) {
		DataVal inputDataVal = null;
		if(var instanceof TransformVar && ((TransformVar)var).isDerived()) {
			inputDataVal = ((TransformVar)var).getValue(inputRecord);
		} else {
			inputDataVal = inputRecord.getField(var.getValueIndex());
		}
		// The isEncoded flag is not consulted here, and the value goes through the encoder.
		// Example: category 2 and coefficient 0.7; code 2.0 gives 0.7, code 1.0 gives 0, and
		// missing gives 0.
		double value = encoder.encode(inputDataVal);
		if (MissingValue.isMissing(value)) {
			return 0;
		} else {
            if (this.value != (int)value) {
                return 0;
            }
		}
		return coefficient;
	}

	/**
	 * Returns the coefficient when the encoded value is this predictor's category, 0 otherwise;
	 * as above, a missing value contributes 0.
	 */
	@Override
	double getEvaluation(double[] encodedRecord, boolean isClassification) {
		double code = encodedValue(encodedRecord, var);
		if (MissingValue.isMissing(code) || this.value != (int) code) {
			return 0;
		}
		return coefficient;
	}

}
