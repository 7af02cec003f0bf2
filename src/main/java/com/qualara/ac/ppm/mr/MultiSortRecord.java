/*
 * Holds one record laid out flat: the primary sort fields, then optional secondary sort fields,
 * then optional real values, then one opaque field with the serialized result object. getField and
 * getNumFields present that layout as a Record. readMultiSortRecord rebuilds an instance from a
 * Record, given the three section sizes and the result class. The sizes passed to it must
 * therefore match the list sizes the writing instance had. The reported field count is the sum of
 * the three sections plus one.
 */
package com.qualara.ac.ppm.mr;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acbase.serialization.BlockArrayInputStream;
import com.qualara.ac.accode.ACException;
import com.qualara.ac.accode.i18n.ACMessages;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.OpaqueVal;
import com.qualara.datarecord.RealVal;
import com.qualara.datarecord.Record;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Record class for Map-Reduce job output when need to update more than one parameter.
 */
public class MultiSortRecord implements Record {
	
	/**
	 * Primary sorting fields.
	 */
	protected List<DataVal> sortingFields;
	
	/**
	 * Secondary sorting fields.
	 */
	protected List<DataVal> secondarySortingFields;
	
	/**
	 * List of RealVal as results.
	 */
	protected List<RealVal> realValueList;
	
	/**
	 * The result to store statistic data, such as matrix and covariance.
	 */
	protected ACSerializable resultObject;

	/**
	 * Full constructor which will set secondarySortingFields.
	 * 
	 * @param sortingFields
	 * @param secondarySortingFields
	 * @param realValueList
	 * @param resultObject
	 */
	public MultiSortRecord(List<DataVal> sortingFields,
		  List<DataVal> secondarySortingFields, List<RealVal> realValueList,
		  ACSerializable resultObject) {
		// The lists are stored by reference. sortingFields must be non-null because getField and
		// getNumFields call size on it, while the secondary list and the real-value list may be
		// null.
		this.sortingFields = sortingFields;
		this.secondarySortingFields = secondarySortingFields;
		this.realValueList = realValueList;
		this.resultObject = resultObject;
	}

	@Override
	public DataVal getField(int i) {
		// Example: with 2 sorting fields, a null secondary list and 3 real values, indexes 0-1
		// return sorting fields. Index 2 skips the secondary branch because fieldSize2 is 0 and
		// returns realValueList.get(2-2-0). Indexes up to 4 are real values, and index 5 returns
		// the serialized result.
		int fieldSize1 = sortingFields.size();
		int fieldSize2 = (secondarySortingFields == null) ? 0 : secondarySortingFields.size();
		int fieldSize3 = (realValueList == null) ? 0 : realValueList.size();
		if (i < fieldSize1) {
			return sortingFields.get(i);
		} else if (fieldSize2 != 0 && i >= fieldSize1 && i < (fieldSize1 + fieldSize2)) {
			return secondarySortingFields.get(i - fieldSize1);
		} else if (fieldSize3 != 0 && i >= (fieldSize1 + fieldSize2) && i < (fieldSize1 + fieldSize2 + fieldSize3)){
			return realValueList.get(i - fieldSize1 - fieldSize2);
		} else {
			// Any remaining position holds the serialized result object
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			// The result is serialized again on each call, so every read of the last slot produces
			// a fresh byte array from resultObject.writeObject.
			DataOutput dataOutput = new DataOutputStream(outStream);
			try {
				resultObject.writeObject(dataOutput);
			} catch (IOException e) {
				// The checked IOException is turned into an unchecked ACException with the
				// serialization-error message.
				throw new ACException(ACMessages.SERIALIZATION_ERROR);
			}
			// The OpaqueVal wraps the whole written byte array, which readMultiSortRecord takes
			// back through array() on the same buffer.
			ByteBuffer buffer = ByteBuffer.wrap(outStream.toByteArray());
			OpaqueVal val = new OpaqueVal(buffer);
			return val;
		}
	}

	@Override
	public int getNumFields() {
		// The trailing +1 counts the result-object slot. A null secondary list or real-value list
		// adds nothing, matching the offsets getField uses.
		int realValueSize = (this.realValueList == null) ? 0 : this.realValueList.size();
		if (this.secondarySortingFields == null) {
			return this.sortingFields.size() + realValueSize + 1;
		}
		return this.sortingFields.size() + this.secondarySortingFields.size() + realValueSize + 1;
	}

	/**
	 * Getter method.
	 * 
	 * @return
	 */
	public List<DataVal> getSortingFields() {
		return sortingFields;
	}

	/**
	 * Setter method.
	 * 
	 * @param sortingFields
	 */
	public void setSortingFields(List<DataVal> sortingFields) {
		this.sortingFields = sortingFields;
	}

	/**
	 * Getter method.
	 * 
	 * @return
	 */
	public List<DataVal> getSecondarySortingFields() {
		return secondarySortingFields;
	}

	/**
	 * Setter method.
	 * 
	 * @param secondarySortingFields
	 */
	public void setSecondarySortingFields(List<DataVal> secondarySortingFields) {
		this.secondarySortingFields = secondarySortingFields;
	}

	/**
	 * Getter method.
	 * 
	 * @return
	 */
	public ACSerializable getResultObject() {
		return resultObject;
	}

	/**
	 * Setter method.
	 * 
	 * @param resultObject
	 */
	public void setResultObject(ACSerializable resultObject) {
		this.resultObject = resultObject;
	}
	
	/**
	 * Getter method.
     *
	 * @return
	 */
	public List<RealVal> getRealValueList() {
		return realValueList;
	}
	
	/**
	 * Setter method.
	 * 
	 * @param realVal
	 */
	public void setRealValueList(List<RealVal> realVal) {
		this.realValueList = realVal;
	}

	/**
	 * Read MultiSortRecord from record.
	 * 
	 * @param sortingFieldsSize
	 * @param secondarySortingFieldsSize
	 * @param realValueSize
	 * @param record
	 * @param clazz
	 * @return
	 */
	public static <T extends ACSerializable> MultiSortRecord readMultiSortRecord(
			int sortingFieldsSize, int secondarySortingFieldsSize,
			  int realValueSize, Record record, Class<T> clazz) {
		// Fields are read by position, in the same order getField exposes them. A size of 0 leaves
		// that optional list null, which matches the null handling in getField and getNumFields.
		List<DataVal> sortingFields = new ArrayList<DataVal>();
		List<DataVal> secondarySortingFields = null;
		List<RealVal> realValueList = null;
		ACSerializable result = null;

		for (int i=0; i < sortingFieldsSize; i++) {
			sortingFields.add(record.getField(i));
		}

		if (secondarySortingFieldsSize > 0) {
			secondarySortingFields = new ArrayList<DataVal>();
			for (int j=0; j < secondarySortingFieldsSize; j++) {
				secondarySortingFields.add(record.getField(j + sortingFieldsSize));
			}
		}
		
		if (realValueSize > 0) {
			realValueList = new ArrayList<RealVal>();
			for (int k=0;k<realValueSize;k++) {
				// The cast requires these slots to hold RealVal values; any other type throws
				// ClassCastException.
				realValueList.add((RealVal)record.getField(k + sortingFieldsSize 
						+ secondarySortingFieldsSize));
			}
		}
		// With a null clazz the result is not read and resultObject stays null. Otherwise, for
		// sizes 2, 0 and 3, the result is read from index 5.
		if (clazz != null) {
			ArrayList<byte[]> buffers = new ArrayList<byte[]>();
			DataVal dataVal = record.getField(sortingFieldsSize
				  + secondarySortingFieldsSize + realValueSize);
			// Only an OPAQUE slot adds bytes; for any other type the buffer list handed to
			// readObjectDirect is empty.
			if (dataVal.getDataType() == DataVal.DataType.OPAQUE) {
				ByteBuffer byteBuff = ((OpaqueVal)dataVal).getVal();
				buffers.add(byteBuff.array());
			}
			result = ACSerializationUtils.readObjectDirect(clazz,
					  new DataInputStream(new BlockArrayInputStream(buffers)));
		}
		
		MultiSortRecord multiSortRecord = new MultiSortRecord(sortingFields,
			  secondarySortingFields, realValueList, result);
		return multiSortRecord;
	}

	@Override
	public String toString() {
		return "MultiSortRecord [" + "sortingFields=" + sortingFields
			  + ", secondarySortingFields=" + secondarySortingFields + ", realValueList=" + realValueList
			  + ", " + "resultObject=" + resultObject + "]";
	}
	
}
