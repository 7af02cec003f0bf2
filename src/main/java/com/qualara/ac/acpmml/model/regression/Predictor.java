package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acmetadata.encoder.Encoder;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

/**
 * Base of NumericPredictor, CategoricalPredictor and PredictorTerm
 */
public abstract class Predictor {
	
	protected Variable var = null;
	protected Encoder encoder = null;

	protected double coefficient = MissingValue.getMissing();
    /**
     * var may be null, as PredictorTerm passes; encoder then stays null.
     */
    public Predictor(Variable var, double coefficient) {
        super();
        this.var = var;
        if(null != this.var)
        	encoder = var.getEncoder();
        this.coefficient = coefficient;
    }

    public double getCoefficient() {
        return coefficient;
    }    

    public Variable getVar() {
        return var;
    }   

    /**
     * Returns this term's contribution for one record; isEncoded says whether record values are
     * already encoded.
     */
    abstract double getEvaluation(Record inputRecord, boolean isEncoded);

    /**
     * Returns this term's contribution from an encoded record, whose values are read at the value
     * index of each variable.
     * 
     * @param encodedRecord the encoded values
     * @param isClassification true when the term belongs to a table of a classification model
     * @return the contribution, missing when a value it needs is missing
     */
    abstract double getEvaluation(double[] encodedRecord, boolean isClassification);

    /**
     * Reads the encoded value of a variable, missing when it has no slot.
     */
    static double encodedValue(double[] encodedRecord, Variable var) {
        int index = var.getValueIndex();
        if (index < 0 || index >= encodedRecord.length) {
            return MissingValue.getMissing();
        }
        return encodedRecord[index];
    }
}
