/*
 * A regression term for a continuous input that returns the coefficient times the value raised to
 * the exponent, reading the value either from a record or from an encoded array. It returns
 * missing, rather than 0, when the value is absent.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.transformations.TransformVar;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.IntVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;
import com.qualara.math.statistics.Power;

public class NumericPredictor extends Predictor {

	/**
	 * Defaults to 1, and the constructor always sets it.
	 */
	private int exponent = 1;

    public NumericPredictor(Variable var, double coefficient, int exponent) {
        super(var, coefficient);
        this.exponent = exponent;
    }

    public int getExponent() {
        return exponent;
    }
        
	@Override
	double getEvaluation(Record inputRecord, boolean isEncoded) {
		DataVal dv = null;
		double inputVal = MissingValue.getMissing();
		if(var instanceof TransformVar && ((TransformVar)var).isDerived()) {
			dv = ((TransformVar)var).getValue(inputRecord);
		} else {
			dv = inputRecord.getField(var.getValueIndex());
		}
		if ((null == dv) || dv.isNull()) {
			return MissingValue.getMissing();
		}
		// Only INT and REAL values are read directly; other types stay missing unless the encoder
		// below produces a number.
		DataVal.DataType type = dv.getDataType();
		if (DataVal.DataType.INT == type) {
			inputVal = ((IntVal) dv).getVal();
		} else if (DataVal.DataType.REAL == type) {
			inputVal = ((RealVal) dv).getVal();
		}
		// For raw input, the encoder's result replaces the value read directly. Example:
		// coefficient 0.5, exponent 2 and value 3 give 4.5.
		if(!isEncoded && (encoder != null)){
			inputVal = encoder.encode(dv);
		}
		if (MissingValue.isMissing(inputVal)) {
			return MissingValue.getMissing();
		}
		return coefficient * Power.pow(inputVal, exponent);
	}

	/**
	 * Returns coefficient * x^exponent with x the encoded (continuous) value, missing when x is.
	 */
	@Override
	double getEvaluation(double[] encodedRecord, boolean isClassification) {
		double inputVal = encodedValue(encodedRecord, var);
		if (MissingValue.isMissing(inputVal)) {
			return MissingValue.getMissing();
		}
		return coefficient * Power.pow(inputVal, exponent);
	}

}
