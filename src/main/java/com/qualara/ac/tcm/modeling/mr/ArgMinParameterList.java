/*
 * Wraps the per-target ArgMinParameter list so it travels as one serialized record, which
 * ArgMinMapper.init reads from the shared data and unpacks with getModelInfo.
 */
package com.qualara.ac.tcm.modeling.mr;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

public class ArgMinParameterList implements ACSerializable {
	
	/**
	 * Serial version id
	 */
	private static final long serialVersionUID = -8404637309774892997L;
	
	public String copyright() {
		return "Copyright Example Software 2011";
	}

	private List<ArgMinParameter> modelInfo = null;
	
	/**
	 * Leaves modelInfo null until readObject fills it.
	 */
	public ArgMinParameterList(){		
	}
	
	public ArgMinParameterList(List<ArgMinParameter> modelInfo){
		this.modelInfo = modelInfo;
	}
	
	public List<ArgMinParameter> getModelInfo(){
		return this.modelInfo;
	}
	
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObjectList(ArgMinParameter.class, modelInfo, dataOutput);
	}


	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads back what writeObject wrote with writeObjectList, as an ArrayList of
		// ArgMinParameter.
		modelInfo = ACSerializationUtils.readObjectArrayList(ArgMinParameter.class, dataInput);
		return this;
	}

}
