/*
 * Writes and reads a SampleValue that may be null, as a presence flag, then the int type tag, then
 * the value's own encoding. It also builds an empty instance for a given type.
 */
package com.qualara.ac.actimeseries.datetime.detect.samples;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SampleValueUtil {
    public static SampleValue create(final SampleValue.ValueType type) {
        SampleValue result = null;
        switch (type) {
            case STD:
                result = new StdSampleValue();
                break;
            case NON_STD:
                result = new NonStdSampleValue();
                break;
        }

        return result;
    }

    public static void writeObject(final SampleValue sampleVal, final DataOutput dataOutput)
        throws IOException {

        ACSerializationUtils.writeObjectExistFlag("a", sampleVal != null, dataOutput);
        if (sampleVal != null) {
            dataOutput.writeInt(SampleValue.ValueType.toInt(sampleVal.getType()));
            sampleVal.writeObject(dataOutput);
        }
    }

    /**
     * When the flag is set, the tag picks the class through create and readObject fills that fresh
     * instance. An unknown tag makes fromInt return null, and the switch in create then throws
     * NullPointerException.
     */
    public static SampleValue readObject(final DataInput dataInput) throws IOException {
        SampleValue result = null;
        final boolean idExist = ACSerializationUtils.readObjectExistFlag("a", dataInput);

        if (idExist) {
            final SampleValue.ValueType type = SampleValue.ValueType.fromInt(dataInput.readInt());
            result = create(type);
            result.readObject(dataInput);
        }

        return result;
    }

}
