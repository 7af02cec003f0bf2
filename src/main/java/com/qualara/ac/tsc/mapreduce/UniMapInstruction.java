/*
 * Carries one mapper's univariate work: an IntArray of field ids and the int array modelIdRang.
 * Both are written to and read from a stream in that order.
 */
package com.qualara.ac.tsc.mapreduce;

import com.qualara.ac.acbase.collections.IntArray;
import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class UniMapInstruction implements ACSerializable {
	/**
	 * Only Java's built-in serialization uses this; the stream format here comes from writeObject
	 * and readObject.
	 */
	private static final long serialVersionUID = 1L;
	public String copyright(){ return "Copyright IBM Corp. 2011"; }
	/**
	 * Both fields start null until set by the constructor or a setter, and writeObject passes them
	 * along as they are.
	 */
	private IntArray filedIds = null;
	private int[] modelIdRang = null;
	
	public UniMapInstruction() {}

	public UniMapInstruction(IntArray filedIds, int[] modelIdRang) {
		super();
		this.filedIds = filedIds;
		this.modelIdRang = modelIdRang;
	}

	public IntArray getFiledIds() {
		return filedIds;
	}

	public void setFiledIds(IntArray filedIds) {
		this.filedIds = filedIds;
	}

	public int[] getModelIdRang() {
		return modelIdRang;
	}

	public void setModelIdRang(int[] modelIdRang) {
		this.modelIdRang = modelIdRang;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		// Field ids first, then modelIdRang; readObject reads them in the same order.
		ACSerializationUtils.writeObject(IntArray.class, filedIds, dataOutput);
		ACSerializationUtils.writeIntArray(modelIdRang, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Replaces both fields and returns this same instance.
		filedIds = ACSerializationUtils.readObject(IntArray.class, dataInput);
		modelIdRang = ACSerializationUtils.readIntArray(dataInput);
		return this;
	}
}
