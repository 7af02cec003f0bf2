/*
 * Holds one begin index and one end index per reducer and maps a target index to the reducer whose
 * inclusive range covers it. The two arrays are parallel, and the reducer count is taken from the
 * begin array. It is serialized as two int arrays so it can travel as mapper shared data.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * this class is the share data
 *
 */
public class MapperState implements ACSerializable{
	public String copyright(){ return "Copyright IBM Corp. 2011"; }
	private int[] beginIndexs = null;
	private int[] endIndexs = null;
	public MapperState(){
		
	}
	public MapperState(int[] beginIndexs, int[] endIndexs){
		this.beginIndexs = beginIndexs;
		this.endIndexs = endIndexs;
	}
	/**
	 * An index past the end gives -1 instead of throwing; a negative index is not checked and does
	 * throw.
	 */
	public int getBeginValue(int index){
		if(index < beginIndexs.length){
			return beginIndexs[index];
		}
		return -1;
	}
	public int getEndValue(int index){
		if(index < endIndexs.length){
			return endIndexs[index];
		}
		return -1;
	}
	/**
	 * Counts reducers by beginIndexs only, so endIndexs must be at least as long for getReducerId
	 * to work.
	 */
	public int getNumOfReducer(){
		return beginIndexs.length;
	}
	/**
	 * Scans ranges in order with both bounds inclusive and returns the first match, or -1 if none
	 * covers the target. Example: begin {0,5}, end {4,9}, target 5 gives 1.
	 */
	public int getReducerId(int targetIndex){
		int reduceID = -1;
		for(int i = 0; i < beginIndexs.length; i++){
			if( (targetIndex >= beginIndexs[i]) && (targetIndex <= endIndexs[i]) ){
				reduceID = i;
				break;
			}
		}
		return reduceID;
	}
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads begin before end, the same order writeObject writes them.
		beginIndexs = ACSerializationUtils.readIntArray(dataInput);
		endIndexs = ACSerializationUtils.readIntArray(dataInput);
		return this;
	}
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeIntArray(beginIndexs, dataOutput);
		ACSerializationUtils.writeIntArray(endIndexs, dataOutput);
	}
}
