/*
 * Holds one mapper's partial result, namely an objective value, a data stream and an optional
 * symmetric matrix and vector, and combines such results by summing them. Serialization writes the
 * objective, then the data stream, then a presence flag before the matrix and another before the
 * vector; readObject reads in that same order. merge adds the objective values, joins the stream
 * lists and adds the matrix and vector entries element by element. The merge count is not
 * serialized.
 */
package com.qualara.ac.admm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.math.matrix.DenseSymMatrix;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * 
 * The Mapper Results for ADMM MR Algorithm
 *
 */

public class ADMMMapResults implements ACSerializable, Mergeable<ADMMMapResults> {

	private double objFun = 0.;
	private int nMerged = 1;				//this object holds the merged result of nMerged, default to 1 (at least one object is merged in). 
	private ADMMDataStream dataStream = null;
	private static final long serialVersionUID = 1466747662043072142L;
	private DenseSymMatrix mATA = null;
	private double[] vATy = null;
	
	public ADMMMapResults(){
		
	}
	
	/**
	 * nMerged stays 1 here.
	 */
	public ADMMMapResults(double objFun, ADMMDataStream dataStream, DenseSymMatrix mATA, double[] vATy){
		this.objFun = objFun;
		this.dataStream = dataStream;
		this.mATA = mATA;
		this.vATy = vATy;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		dataOutput.writeDouble(objFun);
		
		// The stream has no presence flag, so it must be non-null whenever this is written.
		dataStream.writeObject(dataOutput);
		
		if(mATA == null)
			dataOutput.writeBoolean(false);
		else{
			dataOutput.writeBoolean(true);
			mATA.writeObject(dataOutput);
		}
		
		if(vATy == null)
			dataOutput.writeBoolean(false);
		else{
			dataOutput.writeBoolean(true);
			ACSerializationUtils.writeDoubleArray(vATy, dataOutput);
		}
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
	
		// nMerged is not read back, so it keeps the value this object already had.
		objFun = dataInput.readDouble();
		
		// A new stream is filled in place; the read order must match the order in writeObject.
		dataStream = new ADMMDataStream();
		dataStream.readObject(dataInput);
		
		boolean isMATANonNull = dataInput.readBoolean();
		
		if(isMATANonNull){
			mATA = new DenseSymMatrix();
			mATA.readObject(dataInput);
		}
		
		boolean isvATyNonNull = dataInput.readBoolean();
		
		if(isvATyNonNull)
			vATy = ACSerializationUtils.readDoubleArray(dataInput);
		
		return this;
	}

	public double getObjFun() {
	
		return objFun;
	}


	public ADMMDataStream getDataStream() {
	
		return dataStream;
	}

	public DenseSymMatrix getATA(){
		return mATA;
	}
	
	public double[] getATy(){
		return vATy;
	}
	
	@Override
	public void merge(ADMMMapResults other) {
		
		// A null other leaves everything unchanged, including the count.
		if(other == null)
			return;
		
		// The count goes up by the number of objects other already holds.
		nMerged += other.nMerged;
		this.objFun += other.objFun;
		if(null != other.dataStream.getList()){
			// When this list is null, the other list's reference is adopted, so later appends
			// through this result also change that list object.
			if(null == this.dataStream.getList())
				this.dataStream.setList(other.dataStream.getList());
			else
				this.dataStream.getList().addAll(other.dataStream.getList());
		}
		
		// Adds entries over the length of this matrix's getMatrix array. this.mATA must be
		// non-null whenever other's matrix is: for example [1,2,3] plus [4,5,6] gives [5,7,9].
		if(other.mATA!=null)
			for(int i=0; i<this.mATA.getMatrix().length; i++)
				this.mATA.getMatrix()[i] += other.mATA.getMatrix()[i];
		
		// Same rule for the vector: [1,2] plus [3,4] gives [4,6], and this.vATy must be non-null
		// when other's is.
		if(other.vATy!=null)
			for(int i=0;i<this.vATy.length; i++)
				this.vATy[i]+=other.vATy[i];
	}

	/**
	 * Return the number of objects that are being merged
	 */
	public int getNMerged(){
		// After readObject this still reports the receiving object's count, which is 1 for a new
		// object.
		return nMerged; 
	}
	
}
