/*
 * Carries the variable indexes and case count that a mapper reads from shared data before building
 * its tree. MapperResult.init applies each value only when the arrays are non-null or the count is
 * positive. The two-argument constructor leaves nCases at 0, which therefore means no count was
 * given.
 */
package com.qualara.ac.cluster.twostep.mapreduce;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class MapperState implements ACSerializable {
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	private int[] contVarIndex;
	private int[] catVarIndex;
	private long nCases;
	
	public MapperState() {
		
	}
	
	public MapperState(int[] contVarIndex, int[] catVarIndex) {
		this.contVarIndex = contVarIndex;
		this.catVarIndex = catVarIndex;
	}
	
	public int[] getContVarIndex() {
		return contVarIndex;
	}
	
	public void setContVarIndex(int[] contVarIndex) {
		this.contVarIndex = contVarIndex;
	}
	
	public int[] getCatVarIndex() {
		return catVarIndex;
	}
	
	public void setCatVarIndex(int[] catVarIndex) {
		this.catVarIndex = catVarIndex;
	}

	public long getnCases() {
		return nCases;
	}

	public void setnCases(long nCases) {
		this.nCases = nCases;
	}
	
	/**
	 * Field order must match writeObject: continuous indexes, then categorical indexes, then the
	 * case count as a long.
	 */
	public Object readObject(DataInput dataInput) throws IOException {
		contVarIndex = ACSerializationUtils.readIntArray(dataInput);
		catVarIndex = ACSerializationUtils.readIntArray(dataInput);
		nCases = dataInput.readLong();
		return this;
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeIntArray(contVarIndex, dataOutput);
		ACSerializationUtils.writeIntArray(catVarIndex, dataOutput);
		dataOutput.writeLong(nCases);
	}
}
