/*
 * Carries the data every mapper receives: a DataInformation and a flag saying whether mapper input
 * containers exist. The stream holds the flag, then a presence boolean, then the DataInformation
 * only when it is present. readObject follows the same order and leaves dataInfo null when it is
 * absent.
 */
package com.qualara.ac.srf.mr.treegrow.taskparallel;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.srf.base.DataInformation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class SmartTreeGrowSharedData implements ACSerializable {
	
	public String copyright() {
		return "Copyright Example Vendor 2011";
	}
	
	private DataInformation dataInfo;
	
	private boolean hasInputContainer = false;

	private static final long serialVersionUID = 3196676809894872821L;

	public SmartTreeGrowSharedData() {
		
	}
	
	public SmartTreeGrowSharedData(DataInformation data, boolean hasInputContainer) {
		this.dataInfo = data;
		this.hasInputContainer = hasInputContainer;
	}
	
	public void writeObject(DataOutput dataOutput) throws IOException {
		
		dataOutput.writeBoolean(this.hasInputContainer);
		// The presence boolean lets a null dataInfo make the round trip, since nothing else is
		// written in that case.
		boolean exist = dataInfo != null;
		dataOutput.writeBoolean(exist);
		if(exist) {
			dataInfo.writeObject(dataOutput);
		}
	}

	public Object readObject(DataInput dataInput) throws IOException {
		
		this.hasInputContainer = dataInput.readBoolean();
		// This must be read after hasInputContainer, which is the order writeObject uses.
		boolean exist = dataInput.readBoolean();
		if(exist) {
			// A fresh instance is filled from the stream, so dataInfo is replaced only when the
			// presence flag is true.
			dataInfo = new DataInformation();
			dataInfo.readObject(dataInput);
		}
		return this;
	}
	
	public boolean HasInputContainer() {
		return this.hasInputContainer;
	}
	
	public DataInformation getDataInfo() {
		return this.dataInfo;
	}
}
