package com.qualara.ac.acpmml.transformations;

import com.qualara.ac.acmetadata.Variable;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

/**
 * The PMML NormDiscrete expression: 1 when the field equals the given category, 0 when it holds
 * another value, mapMissingTo (or missing) when the field is missing.
 */
public class NormDiscrete extends BaseExpression implements Expression {

    private final Variable origVar;
    private final String valueAttr;
    private final DataVal value;
    private double mapMissingTo = Double.NaN;

    /**
     * @param origVar the field that is tested
     * @param valueAttr the value attribute as written in the PMML
     */
    public NormDiscrete(Variable origVar, String valueAttr) {
        this.origVar = origVar;
        this.valueAttr = valueAttr;
        this.value = origVar.toDataVal(valueAttr);
    }

    /**
     * @return the tested field
     */
    public Variable getOrigVar() {
        return origVar;
    }

    /**
     * @return the category as written in the PMML value attribute
     */
    public String getValueAttr() {
        return valueAttr;
    }

    public double getMapMissingTo() {
        return mapMissingTo;
    }

    public void setMapMissingTo(double mapMissingTo) {
        this.mapMissingTo = mapMissingTo;
    }

    @Override
    public DataVal getValue(Record record) {
        DataVal fieldValue = fieldValue(origVar, record);
        if (fieldValue == null || fieldValue.isNull()) {
            return Double.isNaN(mapMissingTo) ? RealVal.makeNull() : new RealVal(mapMissingTo);
        }
        boolean equal = fieldValue.equals(value);
        if (!equal && value != null) {
            // Values of another type (e.g. an integer field read as a string) compare by text.
            equal = String.valueOf(fieldValue.getUnderlyingValue()).equals(valueAttr)
                    || String.valueOf(fieldValue.getUnderlyingValue()).equals(String.valueOf(value.getUnderlyingValue()));
        }
        return new RealVal(equal ? 1.0 : 0.0);
    }

    @Override
    public ExpressionType getType() {
        return ExpressionType.NormDiscrete;
    }

    @Override
    public String toString() {
        return "NormDiscrete [field=" + origVar.getName() + ", value=" + valueAttr + "]";
    }
}
