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
}
