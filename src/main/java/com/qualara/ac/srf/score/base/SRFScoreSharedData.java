/*
 * Carries one int, zero unless read from a stream, to the scoring mappers as shared data.
 * writeObject and readObject move it as a single int, so their formats must stay in step.
 */
package com.qualara.ac.srf.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SRFScoreSharedData  implements ACSerializable {

	private static final long serialVersionUID = 1L;

    public String  copyright() {
        return "Copyright Sample Vendor 2011";
    }
    
    int data = 0;
    
    public SRFScoreSharedData() {
        data = 0;
    }
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(data);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        data = dataInput.readInt();
        return this;        
    }
}
