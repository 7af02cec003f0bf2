/*
 * Holds one result of the model selector, which is a count plus parallel arrays of field IDs and
 * values, and moves it through the ACSerializable binary form. Built either directly from its
 * parts or empty and then filled by readObject.
 */
package com.qualara.ac.tcm.summary.output;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** 
* @ClassName: SelectRes 
* @Description: the information model selector output each time 
*
*/
public class SelectRes implements ACSerializable {
    public String copyright() { return "Copyright Example Vendor 2011"; }

	private static final long serialVersionUID = -3297510851348801894L;

	private int selectedNum = 0;

	private String[] fieldIDArray = null;

	private double[] valueArray = null;

	public SelectRes() {
	}

	/**
	 * The arrays are stored as given, not copied, so changes the caller makes afterwards show
	 * through the getters.
	 */
	public SelectRes(int selectedNum, String[] fieldIDList, double[] valueArray) {
		this.selectedNum = selectedNum;
		this.fieldIDArray = fieldIDList;
		this.valueArray = valueArray;
	}

	public int getSelectedNum() {
		return selectedNum;
	}

	public String[] getFieldIDArray() {
		return fieldIDArray;
	}

	public double[] getValueArray() {
		return valueArray;
	}

	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {

		// Fields go out in a fixed order: count, then field IDs, then values. readObject reads
		// them back in that same order, so the two methods must change together.
		dataOutput.writeInt(selectedNum);
		ACSerializationUtils.writeStringArray(fieldIDArray, dataOutput);
		ACSerializationUtils.writeDoubleArray(valueArray, dataOutput);
	}

	@Override
	public Object readObject(DataInput dataInput) throws IOException {

		// Overwrites this instance's fields and returns this instance, so a no-arg instance can be
		// filled and used in one step.
		selectedNum = dataInput.readInt();
		fieldIDArray = ACSerializationUtils.readStringArray(dataInput);
		valueArray = ACSerializationUtils.readDoubleArray(dataInput);

		return this;
	}
}
