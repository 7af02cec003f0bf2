/*
 * Carries one map-side result of the data descriptive computation: a key, two integer index lists
 * and three matrices holding ConConBivStat, ConCatBivStat and CatCatBivStat values. writeObject
 * streams these fields in one fixed order, and readObject fills this same instance from a stream
 * in that order and returns it. The getters hand out the stored references directly. The fields
 * have package access and there are no setters, so code outside this package can fill an instance
 * only through readObject.
 */
package com.qualara.ac.sdp.datadescriptive;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.sdp.base.SDPRectMatrix;
import com.qualara.ac.sdp.base.SDPSerializationUtils;
import com.qualara.ac.sdp.base.SDPSymMatrix;
import com.qualara.ac.sdp.stat.corr.CatCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConCatBivStat;
import com.qualara.ac.sdp.stat.corr.ConConBivStat;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class DataDescriptiveMapResult implements ACSerializable  {

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    private static final long serialVersionUID = -2385141601195636748L;
    
    /**
     * The key is the first field written and read, and it is the only field this class has that
     * DataDescriptiveRedResult lacks.
     */
    String key;
    
    /**
     * These fields stay null until readObject or code in this package assigns them.
     */
    List<Integer> newScaIndexList = null;
    List<Integer> newCatIndexList = null;
    
    SDPSymMatrix<ConConBivStat> scaBivStatMatrix = null;
    SDPRectMatrix<ConCatBivStat> scaByCatBivStatMatrix = null;
    SDPSymMatrix<CatCatBivStat> catBivStatMatrix = null;
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // DataOutput carries no field names, so this write order must match readObject exactly.
        // Swapping two writes would make the reader misparse that field and every field after it.
        ACSerializationUtils.writeString(key, dataOutput);
        ACSerializationUtils.writeIntList(newScaIndexList, dataOutput);
        ACSerializationUtils.writeIntList(newCatIndexList, dataOutput);
        SDPSerializationUtils.writeSymMatrix(ConConBivStat.class, scaBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeRectMatrix(ConCatBivStat.class, scaByCatBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeSymMatrix(CatCatBivStat.class, catBivStatMatrix, dataOutput);
    }

    @Override
    public DataDescriptiveMapResult readObject(DataInput dataInput) throws IOException {
        // This overwrites every field of this instance and returns this. A fresh result can
        // therefore be read with new DataDescriptiveMapResult().readObject(in).
        key = ACSerializationUtils.readString(dataInput);
        newScaIndexList = ACSerializationUtils.readIntArrayList(dataInput);
        newCatIndexList = ACSerializationUtils.readIntArrayList(dataInput);
        scaBivStatMatrix = SDPSerializationUtils.readSymMatrix(ConConBivStat.class, dataInput);
        scaByCatBivStatMatrix = SDPSerializationUtils.readRectMatrix(ConCatBivStat.class, dataInput);
        catBivStatMatrix = SDPSerializationUtils.readSymMatrix(CatCatBivStat.class, dataInput);
        return this;
    }

    public String getKey() {
        return key;
    }

    public List<Integer> getNewScaIndexList() {
        return newScaIndexList;
    }

    public List<Integer> getNewCatIndexList() {
        return newCatIndexList;
    }

    public SDPSymMatrix<ConConBivStat> getScaBivStatMatrix() {
        return scaBivStatMatrix;
    }

    public SDPRectMatrix<ConCatBivStat> getScaByCatBivStatMatrix() {
        return scaByCatBivStatMatrix;
    }

    public SDPSymMatrix<CatCatBivStat> getCatBivStatMatrix() {
        return catBivStatMatrix;
    }
}
