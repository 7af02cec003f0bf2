/*
 * Holds a VarList as shared reducer data and serializes it: writeObject writes only the VarList,
 * and readObject reads it back into a new VarList and returns this same object.
 */
package com.qualara.ac.ebtspescore.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * What the scoring reducer gets from the director: the fields of the data, with their encoders.
 */
public class RedSharedData implements ACSerializable {
    private VarList varList;

    public RedSharedData() {
    }

    public RedSharedData(VarList varList) {
        this.varList = varList;
    }

    public VarList getVarList() {
        return varList;
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        varList = new VarList();
        varList.readObject(dataInput);
        return this;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Needs varList set beforehand, by the one-argument constructor or an earlier readObject.
        varList.writeObject(dataOutput);
    }
}
