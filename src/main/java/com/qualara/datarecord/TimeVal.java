package com.qualara.datarecord;

import java.io.DataInput;

/**
 * A time of day held as seconds since midnight (for example 3661.0 is 01:01:01). It is a RealVal,
 * so getVal gives the seconds.
 */
public class TimeVal extends RealVal {
    private static final long serialVersionUID = 1L;

    /**
     * Shared null instance; every makeNull call returns this same object, typed NULL_TIME.
     */
    private static final TimeVal TIME_NULL = new TimeVal() {
        private static final long serialVersionUID = 1L;
        {
            dataType = DataType.NULL_TIME;
        }
    };

    public TimeVal() {
        dataType = DataType.TIME;
    }

    public TimeVal(double seconds) {
        super(seconds);
        dataType = DataType.TIME;
    }

    public static TimeVal makeNull() {
        return TIME_NULL;
    }

    @Override
    public TimeVal read(DataInput in) {
        super.read(in);
        return this;
    }
}
