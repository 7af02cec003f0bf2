package com.qualara.ac.acmetadata.encoder;

import com.qualara.math.MissingValue;
import com.qualara.datarecord.DataVal;

/**
 * Encoder of a variable whose measure level is unknown or typeless. Such a variable takes no part
 * in the computations: every value encodes to the system-missing value and there are no
 * categories. It keeps the user-missing values, intervals and flags of AbstractEncoder, which also
 * make up its serialized form.
 */
public class UnknownEncoder extends AbstractEncoder implements Encoder, Cloneable {
    private static final long serialVersionUID = 2877146305383011846L;

    public UnknownEncoder() {
        super();
    }

    @Override
    public EncoderType getEncoderType() {
        return EncoderType.Unknown;
    }

    @Override
    public double encode(DataVal val) {
        return encodeConst(val);
    }

    /**
     * A value of unknown measure has no code, so the result is always system-missing.
     */
    @Override
    public double encodeConst(DataVal val) {
        return MissingValue.getMissing();
    }

    /**
     * There are no categories, so no code decodes to a value: the result is always null.
     */
    @Override
    public DataVal decode(int code) {
        return null;
    }

    @Override
    public String toString() {
        return "UnknownEncoder [" + super.toString() + "]";
    }
}
