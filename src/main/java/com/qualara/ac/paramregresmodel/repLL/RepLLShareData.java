package com.qualara.ac.paramregresmodel.repLL;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.math.statistics.CCBitSet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The redundancy of the parameters, shared with the mappers that report the log-likelihoods;
 * written as the bit set alone, which RepLLMapper reads.
 */
public class RepLLShareData implements ACSerializable {

    private CCBitSet redun = null;

    public RepLLShareData() {
    }

    public RepLLShareData(CCBitSet redun) {
        this.redun = redun;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        ACSerializationUtils.writeCCBitSet(redun, out);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        redun = ACSerializationUtils.readCCBitSet(in);
        return this;
    }
}
