package com.qualara.datarecord;

import java.io.DataInput;

/**
 * A point in time held as seconds since 1970-01-01 00:00:00 UTC. It is a RealVal, so getVal gives
 * the seconds.
 */
public class TimestampVal extends RealVal {
    private static final long serialVersionUID = 1L;

    /**
     * Shared null instance; every makeNull call returns this same object, typed NULL_TIMESTAMP.
     */
    private static final TimestampVal TIMESTAMP_NULL = new TimestampVal() {
        private static final long serialVersionUID = 1L;
        {
            dataType = DataType.NULL_TIMESTAMP;
        }
    };

    public TimestampVal() {
        dataType = DataType.TIMESTAMP;
    }

    public TimestampVal(double seconds) {
        super(seconds);
        dataType = DataType.TIMESTAMP;
    }

    public static TimestampVal makeNull() {
        return TIMESTAMP_NULL;
    }

    @Override
    public TimestampVal read(DataInput in) {
        super.read(in);
        return this;
    }
}
