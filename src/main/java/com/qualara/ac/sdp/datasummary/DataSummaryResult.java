/*
 * Holds the statistics of the continuous fields and the field metadata from one descriptives run,
 * and turns them into a binary stream and back. writeObject and readObject must visit the same
 * three values in the same order: the index list, then the statistics list, then the metadata. If
 * the two orders differ, every later read is misaligned.
 */
package com.qualara.ac.sdp.datasummary;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The univariate statistics of the continuous fields that the descriptives run wrote into its
 * StatXML: scaUniStatList runs parallel to scaIndexList (entry i belongs to field
 * scaIndexList.get(i); it may be null), together with the fields' metadata.
 */
public class DataSummaryResult implements ACSerializable {

    /**
     * Both lists start empty and varList starts null, so a new instance has no fields and no
     * metadata until the setters or readObject fill them.
     */
    private List<Integer> scaIndexList = new ArrayList<Integer>();
    private List<BasicUniStats> scaUniStatList = new ArrayList<BasicUniStats>();
    private VarList varList;

    public DataSummaryResult() {
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeIntList(scaIndexList, dataOutput);
        ACSerializationUtils.writeObjectList(BasicUniStats.class, scaUniStatList, dataOutput);
        ACSerializationUtils.writeObject(VarList.class, varList, dataOutput);
    }

    @Override
    public DataSummaryResult readObject(DataInput dataInput) throws IOException {
        // The lists are replaced, not appended to, so reading into a used instance drops whatever
        // it held before.
        scaIndexList = ACSerializationUtils.readIntArrayList(dataInput);
        scaUniStatList = ACSerializationUtils.readObjectArrayList(BasicUniStats.class, dataInput);
        varList = ACSerializationUtils.readObject(VarList.class, dataInput);
        return this;
    }

    public List<Integer> getScaIndexList() {
        return scaIndexList;
    }

    /**
     * The given list itself is stored, not a copy, so later changes by the caller show through
     * getScaIndexList. The pairing with the statistics list holds only while both lists keep the
     * same length.
     */
    public void setScaIndexList(List<Integer> scaIndexList) {
        this.scaIndexList = scaIndexList;
    }

    public List<BasicUniStats> getScaUniStatList() {
        return scaUniStatList;
    }

    public void setScaUniStatList(List<BasicUniStats> scaUniStatList) {
        this.scaUniStatList = scaUniStatList;
    }

    public VarList getVarList() {
        return varList;
    }

    public void setVarList(VarList varList) {
        this.varList = varList;
    }
}
