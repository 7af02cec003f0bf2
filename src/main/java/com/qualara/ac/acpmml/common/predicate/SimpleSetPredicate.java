package com.qualara.ac.acpmml.common.predicate;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.ac.acpmml.record.EncodedRecord;
import com.qualara.math.MissingValue;

import java.util.Arrays;

/**
 * Tests whether the value of one field is (isIn) or is not (isNotIn) one of a set of values. The
 * set is held in the encoding of the split variable, the same encoding the record carries. A
 * missing input value gives Unknown.
 */
public class SimpleSetPredicate extends AbstractPredicate implements ScorePredicate {

    private SetBooleanOperator booleanOperator = SetBooleanOperator.unknown;
    private double[] array = new double[0];

    public SimpleSetPredicate(Variable splitVar) {
        setSplitVar(splitVar);
    }

    @Override
    public PredicateType getPredicateType() {
        return PredicateType.SimpleSetPredicate;
    }

    @Override
    public PredicateResult evaluate(EncodedRecord record) {
        int index = splitVar.getValueIndex();
        double value = (index >= 0 && index < record.getNumFields()) ? record.getEncodedField(index)
                : MissingValue.getMissing();
        if (MissingValue.isMissing(value)) {
            return PredicateResult.Unknown;
        }
        boolean found = false;
        for (double member : array) {
            // Members that did not encode (missing) never match.
            if (member == value) {
                found = true;
                break;
            }
        }
        switch (booleanOperator) {
            case isIn:
                return found ? PredicateResult.True : PredicateResult.False;
            case isNotIn:
                return found ? PredicateResult.False : PredicateResult.True;
            default:
                return PredicateResult.Unknown;
        }
    }

    public SetBooleanOperator getBooleanOperator() {
        return booleanOperator;
    }

    public void setBooleanOperator(SetBooleanOperator booleanOperator) {
        this.booleanOperator = booleanOperator;
    }

    /**
     * @return the set members in the encoding of the split variable
     */
    public double[] getArray() {
        return array;
    }

    /**
     * @param array the set members, already encoded with the split variable's encoder
     */
    public void setArray(double[] array) {
        this.array = array != null ? array : new double[0];
    }

    /**
     * @return the name of the tested field
     */
    public String getField() {
        return splitVar != null ? splitVar.getName() : null;
    }

    @Override
    public String toString() {
        return "SimpleSetPredicate [booleanOperator=" + booleanOperator + ", array=" + Arrays.toString(array)
                + ", splitVar=" + (splitVar != null ? splitVar.getName() : null) + "]";
    }
}
