/*
 * Holds one series' values together with the id of its field, and writes or reads them as the id
 * followed by the value array.
 */
package com.qualara.ac.tsc.model.data;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.actimeseries.meta.FieldID;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The values of one series, with the series they belong to.
 */
public class TimeSeriesData implements ACSerializable {
	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}

	private FieldID fieldID;
	private double[] data;

	/**
	 * Leaves both fields null until readObject fills them.
	 */
	public TimeSeriesData() {
	}

	public TimeSeriesData(FieldID fieldID, double[] data) {
		this.fieldID = fieldID;
		// The array is kept as given, not copied, so later changes by the caller show through
		// getData.
		this.data = data;
	}

	public FieldID getFieldID() {
		return fieldID;
	}

	public double[] getData() {
		return data;
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Reads in the order writeObject writes, id first and then values; changing one side alone
		// breaks the other.
		fieldID = ACSerializationUtils.readObject(FieldID.class, dataInput);
		data = ACSerializationUtils.readDoubleArray(dataInput);
		// Returns this instance, filled in place.
		return this;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		ACSerializationUtils.writeObject(FieldID.class, fieldID, dataOutput);
		ACSerializationUtils.writeDoubleArray(data, dataOutput);
	}
}
