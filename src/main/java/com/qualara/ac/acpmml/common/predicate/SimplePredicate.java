/*
 * Tests one encoded field of a record against a fixed encoded value with a comparison operator,
 * giving True, False or Unknown. The split variable, held by the superclass, supplies the index
 * into the EncodedRecord and decides whether the comparison is categorical, float or double. The
 * operator and encoded value are assigned through the setters before evaluate is called. evaluate
 * first handles a missing input, then an unseen category, then compares in float or double
 * precision.
 */
package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.math.MissingValue;

public class SimplePredicate extends AbstractPredicate implements ScorePredicate{
	
	/**
	 * Holds the library's missing marker until setValue supplies the threshold or category code to
	 * compare against.
	 */
	private double encodedValue = MissingValue.getMissing(); // encoded value based on the splitVar VariableType
    private SimplePredicateOperator operator;
    
    public SimplePredicate(){}

    /**
     * Only the split variable is set here; operator and value still have to be assigned with
     * setOperator and setValue before evaluate can give a definite answer.
     */
    public SimplePredicate(Variable splitVar) {
        setSplitVar(splitVar);
    }

    @Override
    public PredicateType getPredicateType() {
        return PredicateType.SimplePredicate;
    }

    /**
     * Evaluate the predicate with the given EncodedRecord
     *
     * @param record the encoded record
     * @return the evaluation result
     */
    @Override
    public PredicateResult evaluate(EncodedRecord record) {
        // Unknown is kept whenever no branch below assigns a result, for example a missing input
        // tested with lessThan.
        PredicateResult result = PredicateResult.Unknown;
        //get the encoded value of splitVar
        double inputValue = record.getEncodedField(splitVar.getValueIndex());

        // Only NaN differs from itself, so this detects a missing input without a library call.
        boolean isMissing = !(inputValue == inputValue);
        if (isMissing) {
            //input value is missing
            if (operator == SimplePredicateOperator.isMissing) {
                result = PredicateResult.True;
            } else if (operator == SimplePredicateOperator.isNotMissing) {
                result = PredicateResult.False;
            } else if (operator == SimplePredicateOperator.equal && encodedValue == -1) {
                //an encoded value of -1 stands for a missing value, so it matches a missing input
                result = PredicateResult.True;
            }
            /*
             * For a categorical variable, if the input value is unseen, the
             * evaluation result is False.
             */
        }else if(inputValue == -2 && splitVar.isCategorical()){
        	result = PredicateResult.False;
        }
        /**
         * Comparison for float variables is done in float, rather than
         * double.
         */
        else if(splitVar.isFloat()){
            // Both sides are narrowed to float so values rounded to float on one side still match:
            // an encoded value of 0.1 and an input of (double) 0.1f differ as doubles but both
            // become 0.1f here and compare equal.
            float floatInputValue = (float) inputValue;
            float floatEncodedValue = (float) encodedValue;

            // Float.compare imposes a total order, so unlike the primitive operators it ranks
            // -0.0f below 0.0f and treats them as unequal.
            int compareResult = Float.compare(floatInputValue, floatEncodedValue);
            switch (operator) {
                case lessThan:
                    result = compareResult < 0 ? PredicateResult.True : PredicateResult.False;
                    break;
                case equal:
                    result = compareResult == 0 ? PredicateResult.True : PredicateResult.False;
                    break;
                case notEqual:
                    result = compareResult != 0 ? PredicateResult.True : PredicateResult.False;
                    break;
                case lessOrEqual:
                    result = compareResult <= 0 ? PredicateResult.True : PredicateResult.False;
                    break;
                case greaterThan:
                    result = compareResult > 0 ? PredicateResult.True : PredicateResult.False;
                    break;
                case greaterOrEqual:
                    result = compareResult >= 0 ? PredicateResult.True : PredicateResult.False;
                    break;
                case isMissing:
                    result = PredicateResult.False;
                    break;
                case isNotMissing:
                    result = PredicateResult.True;
                    break;
                // Any operator not named above leaves the result Unknown.
                default:
                    // do nothing
                    break;
            }
        } else {
            // Variables that are not float compare at full double precision with the primitive
            // operators.
            if (operator == SimplePredicateOperator.lessThan) {
                result = inputValue < encodedValue ? PredicateResult.True : PredicateResult.False;
            } else if (operator == SimplePredicateOperator.equal) {
                result = inputValue == encodedValue ? PredicateResult.True : PredicateResult.False;
            } else if (operator == SimplePredicateOperator.notEqual) {
                result = inputValue != encodedValue ? PredicateResult.True : PredicateResult.False;
            } else if (operator == SimplePredicateOperator.lessOrEqual) {
                result = inputValue <= encodedValue ? PredicateResult.True : PredicateResult.False;
            } else if (operator == SimplePredicateOperator.greaterThan) {
                result = inputValue > encodedValue ? PredicateResult.True : PredicateResult.False;
            } else if (operator == SimplePredicateOperator.greaterOrEqual) {
                result = inputValue >= encodedValue ? PredicateResult.True : PredicateResult.False;
            } else if (operator == SimplePredicateOperator.isMissing) {
                // A value that reached this branch is present, so isMissing is False and
                // isNotMissing True, as in the float branch.
                result = PredicateResult.False;
            } else if (operator == SimplePredicateOperator.isNotMissing) {
                result = PredicateResult.True;
            }
        }
        return result;
    }

    /**
     * @return the operator
     */
    public SimplePredicateOperator getOperator() {
        return operator;
    }

    /**
     * @param operator the operator to set
     */
    public void setOperator(SimplePredicateOperator operator) {
        this.operator = operator;
    }
    /**
     * @return the value
     */
    public double getValue() {
        return encodedValue;
    }

    /**
     * @param value the value to set
     */
    public void setValue(double value) {
        this.encodedValue = value;
    }
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
    	return "SimplePredicate [encodedValue=" + encodedValue + ", operator=" + operator + ", toString()="
    			+ super.toString() + "]";
    }
}
