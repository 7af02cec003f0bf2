/*
 * Tags a real value as a date by giving it the DATE type, with one shared instance standing for
 * the null date.
 */
package com.qualara.datarecord;

public class DateVal extends RealVal {
    private static DateVal DATE_NULL = new DateVal() {
        {
            dataType = DataType.NULL_DATE;
        }
    };

    public DateVal() {
        dataType = DataType.DATE;
    }

    public DateVal(double val) {
        super(val);
        dataType = DataType.DATE;
    }

    public static DateVal makeNull() {
        return DATE_NULL;
    }
}
