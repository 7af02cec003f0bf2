/*
 * An interaction term that multiplies the values of all referenced fields and then the
 * coefficient. Fields of 2 and 3 with coefficient 0.5 give 3, and an empty field list gives the
 * coefficient alone.
 */
package com.qualara.ac.acpmml.model.regression;

import com.qualara.ac.acpmml.transformations.FieldRef;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;
import com.qualara.math.MissingValue;

import java.util.ArrayList;
import java.util.List;

public class PredictorTerm extends Predictor {

	protected List<FieldRef> fields = new ArrayList<FieldRef>();

    public PredictorTerm(double coefficient) {
        // There is no single variable, so the base class leaves the encoder null and the values
        // come from the field references.
        super(null, coefficient);
    }

    public List<FieldRef> getFields() {
        return fields;
    }

    public void setFields(List<FieldRef> fields) {
        this.fields = fields;
    }

	@Override
	double getEvaluation(Record inputRecord, boolean isEncoded) {
		double retValue = 1;
		for(FieldRef fieldRef : fields) {
			DataVal inputVal = fieldRef.getValue(inputRecord);
			// Each value passes through the field reference's own conversion and is then read as a
			// real number.
			RealVal val = (RealVal) fieldRef.getValue(inputVal);
			retValue *= val.getVal();
		}
		return retValue * coefficient;
	}

	/**
	 * Multiplies the encoded values of all referenced fields, then the coefficient; missing when
	 * any of them is.
	 */
	@Override
	double getEvaluation(double[] encodedRecord, boolean isClassification) {
		double retValue = 1;
		for (FieldRef fieldRef : fields) {
			double value = encodedValue(encodedRecord, fieldRef.getVar());
			if (MissingValue.isMissing(value)) {
				return MissingValue.getMissing();
			}
			retValue *= value;
		}
		return retValue * coefficient;
	}

}
