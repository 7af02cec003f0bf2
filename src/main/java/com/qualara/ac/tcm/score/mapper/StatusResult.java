package com.qualara.ac.tcm.score.mapper;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The status of one series after a score step: 0 when it went well, else the error code of
 * TCMScoreException (4: the data of a predictor is missing or too short for the target).
 */
public class StatusResult implements ACSerializable {

	public String copyright() {
		return "Copyright Example Corp. 2011";
	}

	private FieldID name = null;
	private int status = 0;

	public StatusResult() {
	}

	public StatusResult(FieldID name, int status) {
		this.name = name;
		this.status = status;
	}

	public FieldID getName() {
		return name;
	}

	public int getStatus() {
		return status;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(FieldID.class, name, dataOutput);
		dataOutput.writeInt(status);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		name = ACSerializationUtils.readObject(FieldID.class, dataInput);
		status = dataInput.readInt();
		return this;
	}
}
