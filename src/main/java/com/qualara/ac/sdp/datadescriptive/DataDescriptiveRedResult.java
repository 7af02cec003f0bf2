/*
 * Holds the reduce-side result: two index lists and three bivariate statistic matrices, laid out
 * like DataDescriptiveMapResult but without a key. Its fields are protected and have setters, so a
 * reducer or subclass can assemble the result before writeObject streams it. readObject reads the
 * fields back in the same order into this instance and returns it.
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

/**
 * Holds the result of the data descriptive reduce computation. 
 */

public class DataDescriptiveRedResult implements ACSerializable {

    private static final long serialVersionUID = -3277176920503436769L;
	
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

    /**
     * All five fields start as null. writeObject passes them unchanged to the serialization
     * helpers, so whether null is accepted depends on those helpers.
     */
    protected List<Integer> newScaIndexList = null;
    protected List<Integer> newCatIndexList = null;

    protected SDPSymMatrix<ConConBivStat> scaBivStatMatrix = null;
    protected SDPRectMatrix<ConCatBivStat> scaByCatBivStatMatrix = null;
    protected SDPSymMatrix<CatCatBivStat> catBivStatMatrix = null;
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The order is list, list, symmetric matrix, rectangular matrix, symmetric matrix, and
        // readObject reads in that order. A stream from DataDescriptiveMapResult begins with a key
        // string, so it cannot be read by this class.
        ACSerializationUtils.writeIntList(newScaIndexList, dataOutput);
        ACSerializationUtils.writeIntList(newCatIndexList, dataOutput);
        SDPSerializationUtils.writeSymMatrix(ConConBivStat.class, scaBivStatMatrix, dataOutput); 
        SDPSerializationUtils.writeRectMatrix(ConCatBivStat.class, scaByCatBivStatMatrix, dataOutput);
        SDPSerializationUtils.writeSymMatrix(CatCatBivStat.class, catBivStatMatrix, dataOutput);
    }
    
    @Override
    public DataDescriptiveRedResult readObject(DataInput dataInput) throws IOException {
    	// A null input leaves every field as it was and still returns this, instead of throwing.
    	if(dataInput != null) {
	    	
	        newScaIndexList = ACSerializationUtils.readIntArrayList(dataInput);
	        newCatIndexList = ACSerializationUtils.readIntArrayList(dataInput);
	        
            scaBivStatMatrix = SDPSerializationUtils.readSymMatrix(ConConBivStat.class, dataInput);
            scaByCatBivStatMatrix = SDPSerializationUtils.readRectMatrix(ConCatBivStat.class, dataInput);
            catBivStatMatrix = SDPSerializationUtils.readSymMatrix(CatCatBivStat.class, dataInput);
	    }

        return this;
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

    /**
     * Each setter stores the given reference without copying it. Later changes to the caller's
     * list or matrix therefore show up in this result and in what writeObject emits.
     */
    public void setNewScaIndexList(List<Integer> newScaIndexList) {
        this.newScaIndexList = newScaIndexList;
    }

    public void setNewCatIndexList(List<Integer> newCatIndexList) {
        this.newCatIndexList = newCatIndexList;
    }

    public void setScaBivStatMatrix(SDPSymMatrix<ConConBivStat> scaBivStatMatrix) {
        this.scaBivStatMatrix = scaBivStatMatrix;
    }

    public void setScaByCatBivStatMatrix(SDPRectMatrix<ConCatBivStat> scaByCatBivStatMatrix) {
        this.scaByCatBivStatMatrix = scaByCatBivStatMatrix;
    }

    public void setCatBivStatMatrix(SDPSymMatrix<CatCatBivStat> catBivStatMatrix) {
        this.catBivStatMatrix = catBivStatMatrix;
    }
}
