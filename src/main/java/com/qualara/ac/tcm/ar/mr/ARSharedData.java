/*
 * Marker object shared by the AR mappers: writing emits one fixed string only, and reading returns
 * this same instance when the string read ends with that marker, otherwise null.
 */
package com.qualara.ac.tcm.ar.mr;

import com.qualara.ac.acbase.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * AR mapper component's shared data
 * 
 * 
 */
public class ARSharedData implements ACSerializable {

	private static final long serialVersionUID = 260729619226533135L;

	public String copyright() {
		return "Copyright Example Vendor 2011";
	}

	public void writeObject(DataOutput dataOutput) throws IOException {
		dataOutput.writeUTF("ARCalculator");
	}

	public Object readObject(DataInput dataInput) throws IOException {
		Object res = null;
		String content = dataInput.readUTF();
		if (content.endsWith("ARCalculator")) {
			res = this;
		}
		return res;
	}

}
