/*
 * Holds one int as shared state, written and read back through the ACSerializable methods as a
 * single four-byte big-endian value; readObject fills this instance and returns it.
 */
package com.qualara.ac.generalizedlinear.base;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DummySharedData implements ACSerializable{

	private static final long serialVersionUID = -1195366077985342525L;
	int i = 0;
	
	public DummySharedData(int i) {
		this.i = i;
	}
	
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		i = dataInput.readInt();
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeInt(i);
	}

}
