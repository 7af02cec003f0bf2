/*
 * Encodes a list value as a fixed-length array of doubles, one per element, and decodes an array
 * of integer codes back into a list. Each element goes through the sub encoder. Every labelling,
 * missing-value and validity call is forwarded to that sub encoder unchanged. Encoding works only
 * on simple lists (depth 0) whose size equals elementCount. Any other input gives an array of NaN,
 * and in decoding it gives a null list. The output array is one reused buffer sized from
 * elementCount. It is rebuilt whenever the count changes or the encoder is read back.
 */
package com.qualara.ac.acmetadata.encoder;

import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.DataVal.DataType;
import com.qualara.datarecord.ListVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Encoder for list variable.
 * Encodes List data to list of numbers. eg. [1, missing, 2]
 * Most metadata calls are delegated to the sub encoder.
 */
public class ListEncoder extends AbstractEncoder implements Encoder, Cloneable {
	/**
	 * Both encodeList and decodeList demand exactly this length. It changes only through
	 * setElementCount or readObject, and each of them also reallocates the buffer to match.
	 */
	private int elementCount; // element count in a list, default = 0
	/**
	 * Only 0 counts as a simple list. Any other depth makes the encode methods return all-NaN and
	 * decodeList return a null list.
	 */
	private int depth;
	/**
	 * Receives every per-element call and every metadata call, so it must be set before any of
	 * them.
	 */
	private Encoder subEncoder;
	/**
	 * Element type of the ListVal built by decodeList. It stays REAL unless setSubDataType or
	 * readObject changes it.
	 */
	private DataType subDataType = DataType.REAL;
	
	/**
	 * Shared output buffer with one slot per element. It is not serialized, so readObject rebuilds
	 * it from elementCount.
	 */
	private transient double[] values;
	
	/**
	 * Leaves the sub encoder and the buffer null. setSubEncoder and then setElementCount (or
	 * readObject) must run before anything is encoded.
	 */
	public ListEncoder() {
	}
	
	public ListEncoder(Encoder subEncoder) {
		this(subEncoder, 0);
	}
	
	public ListEncoder(Encoder subEncoder, int eleCount) {
		this(subEncoder, eleCount, 0);
	}
	
	public ListEncoder(Encoder subEncoder, int eleCount, int depth) {
		this.subEncoder = subEncoder;
		this.depth = depth;
		this.elementCount = eleCount;
		
		// For example, eleCount 3 gives [NaN, NaN, NaN].
		this.values = ArrayUtils.newArray(this.elementCount, Double.NaN);
	}
	
	/** {@inheritDoc} */
	@Override
	public EncoderType getEncoderType() {
		return EncoderType.List;
	}

	/** {@inheritDoc} */
	@Override
	public double[] encodeList(DataVal val) {
		// The reset stops results from an earlier call from leaking when a check below fails. The
		// array returned is this same buffer, so a caller must copy it before the next encode
		// call.
		Arrays.fill(this.values, Double.NaN); // initialize as missing
		if (this.isSimpleList() 
				&& this.isValidValue(val)
				&& val.getDataType() == DataType.LIST ) {
			ListVal lVal = (ListVal) val;
			// A size mismatch leaves every slot NaN. For example, with elementCount 3, a
			// two-element list returns [NaN, NaN, NaN].
			if (lVal.size() == this.values.length) {
				for (int i = 0; i < this.values.length; i++) {
					this.values[i] = this.subEncoder.encode(lVal.getElement(i));
				}
			}
			
		}
		return this.values;
	}

	/** {@inheritDoc} */
	@Override
	public double[] encodeConstList(DataVal val) {
		// Follows the same checks as encodeList but encodes each element with encodeConst.
		Arrays.fill(this.values, Double.NaN); // initialize as missing
		if (this.isSimpleList() 
				&& this.isValidValue(val)
				&& val.getDataType() == DataType.LIST ) {
			ListVal lVal = (ListVal) val;
			if (lVal.size() == this.values.length) {
				for (int i = 0; i < this.values.length; i++) {
					this.values[i] = this.subEncoder.encodeConst(lVal.getElement(i));
				}
			}
			
		}
		return this.values;
	}

	/** {@inheritDoc} */
	@Override
	public DataVal decodeList(int[] codes) {
		// A null list is returned when the depth is not 0, when codes is null, or when the code
		// count differs from elementCount, for example 2 codes for 3 elements.
		DataVal result = ListVal.makeNull(); 

		// only decodes when the number of codes matches the element count
		if (this.isSimpleList() 
				&& codes != null 
				&& codes.length == this.elementCount) {
			List<DataVal> vals = new ArrayList<DataVal>(this.elementCount);
			for (int i = 0; i < codes.length; i++) {
				vals.add(this.subEncoder.decode(codes[i]));
			}
			// The element type comes from subDataType, not from the decoded values.
			result = new ListVal(this.subDataType, vals);
		}
		
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public void setMaxNumOfCategories(int nMax) {
		// This method and every one through getTrueValue forward unchanged to the sub encoder. So
		// categories, labels, missing values and intervals are the same for all elements.
		this.subEncoder.setMaxNumOfCategories(nMax);
	}
	
	@Override
	public int getNumOfCategories() {
		return this.subEncoder.getNumOfCategories();
	}

	@Override
	public boolean isMissingValue(DataVal val) {
		return this.subEncoder.isMissingValue(val);
	}

	@Override
	public boolean isValidValue(DataVal val) {
		return this.subEncoder.isValidValue(val);
	}

	@Override
	public boolean isInvalidValue(DataVal val) {
		return this.subEncoder.isInvalidValue(val);
	}

	@Override
	public List<String> getValueLabels() {
		return this.subEncoder.getValueLabels();
	}
	
	@Override
	public void setValueLabels(List<String> labels) {
		this.subEncoder.setValueLabels(labels);
	}
	
	@Override
	public String getLabelOfValue(int code) {
		return this.subEncoder.getLabelOfValue(code);
	}
	
	@Override
	public void setLabelOfValue(int code, String label) {
		this.subEncoder.setLabelOfValue(code, label);
	}
	
	@Override
	public void addMissingValue(DataVal value, String label) {
		this.subEncoder.addMissingValue(value, label);
	}

	@Override
	public List<DataVal> getMissingValues() {
		return this.subEncoder.getMissingValues();
	}
	
	@Override
	public List<String> getMissingValueLabels() {
		return this.subEncoder.getMissingValueLabels();
	}
	
	@Override
	public void addMissingInterval(Interval interval) {
		this.subEncoder.addMissingInterval(interval);
	}

	@Override
	public List<Interval> getMissingIntervals() {
		return this.subEncoder.getMissingIntervals();
	}

	@Override
	public DataVal getMissingValueReplacement() {
		return this.subEncoder.getMissingValueReplacement();
	}

	@Override
	public void setMissingValueReplacement(DataVal mvr) {
		this.subEncoder.setMissingValueReplacement(mvr);
	}

	@Override
	public boolean isIncludeUMissing() {
		return this.subEncoder.isIncludeUMissing();
	}
	
	@Override
	public void setIncludeUMissing(boolean includeUMissing) {
		this.subEncoder.setIncludeUMissing(includeUMissing);
	}
	
	@Override
	public boolean isIncludeNotValid() {
		return this.subEncoder.isIncludeNotValid();
	}

	@Override
	public void setIncludeNotValid(boolean includeNotValid) {
		this.subEncoder.setIncludeNotValid(includeNotValid);
	}

	@Override
	public Interval getValidInterval() {
		return this.subEncoder.getValidInterval();
	}

	@Override
	public void setValidInterval(Interval validInterval) {
		this.subEncoder.setValidInterval(validInterval);
	}

	@Override
	public void setHasValueListTag(boolean tag) {
		this.subEncoder.setHasValueListTag(tag);
	}

	@Override
	public boolean hasValueList() {
		return this.subEncoder.hasValueList();
	}

	/** {@inheritDoc} */
	@Override
	public DataVal decode(int code) {
		// These single-value calls work on one element, not on a whole list.
		return this.subEncoder.decode(code);
	}

	/** {@inheritDoc} */
	@Override
	public double encode(DataVal val) {
		return this.subEncoder.encode(val);
	}
	
	/** {@inheritDoc} */
	@Override
	public double encodeConst(DataVal val) {
		return this.subEncoder.encodeConst(val);
	}

	/** {@inheritDoc} */
	@Override
	public boolean setTrueValue(DataVal value) {
		return this.subEncoder.setTrueValue(value);
	}

	/** {@inheritDoc} */
	@Override
	public DataVal getTrueValue() {
		return this.subEncoder.getTrueValue();
	}

	/**
	 * Reallocating discards any encoded values held in the buffer.
	 */
	public void setElementCount(int elementCount) {
		this.elementCount = elementCount;
		this.values = ArrayUtils.newArray(this.elementCount, Double.NaN);
	}

	public int getElementCount() {
		return this.elementCount;
	}

	public int getDepth() {
		return this.depth;
	}
	
	public boolean isSimpleList() {
		if (this.depth == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setDepth(int depth) {
		this.depth = depth;
	}

	public DataType getSubDataType() {
		return this.subDataType;
	}

	public Encoder getSubEncoder() {
		return this.subEncoder;
	}

	public void setSubEncoder(Encoder subEncoder) {
		this.subEncoder = subEncoder;
	}

	public void setSubDataType(DataType subDataType) {
		this.subDataType = subDataType;
	}

	/**
	 * super.clone copies fields by reference, so the sub encoder and buffer are copied here to
	 * keep a clone from sharing state with this encoder.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		ListEncoder result = (ListEncoder) super.clone();
		if (this.subEncoder != null) {
			result.subEncoder = (Encoder) this.subEncoder.clone();
		}
		if (this.values != null) {
			result.values = this.values.clone();
		}

		return result;
	}

	/** {@inheritDoc} */
	@Override
	public Object readObject(DataInput dataInput) throws IOException {
		// Fields must be read in exactly the order writeObject writes them: base fields, the sub
		// encoder flag and body, then depth, element type and element count.
		super.readObject(dataInput);

		// Reset first so a missing flag leaves no sub encoder rather than an earlier one.
		this.subEncoder = null;
		if (ACSerializationUtils.readObjectExistFlag("subEnc", dataInput)) {
			String type = ACSerializationUtils.readString(dataInput);
			EncoderType et = EncoderType.fromString(type);
			// The concrete encoder class is chosen from the type string written before its body,
			// and that encoder then reads its own fields.
			this.subEncoder = EncoderFactory.newEncoder(et);
			this.subEncoder.readObject(dataInput);
		}
		this.depth = dataInput.readInt();
		this.subDataType = DataType.fromInt(dataInput.readInt());
		this.elementCount = dataInput.readInt();
		this.values = ArrayUtils.newArray(this.elementCount, Double.NaN);

		return this;
	}

	/** {@inheritDoc} */
	@Override
	public void writeObject(DataOutput dataOutput) throws IOException {
		super.writeObject(dataOutput);

		// The presence flag lets readObject restore a null sub encoder.
		ACSerializationUtils.writeObjectExistFlag("subEnc", this.subEncoder != null, dataOutput);
		if (this.subEncoder != null) {
			EncoderType et = this.subEncoder.getEncoderType();
			ACSerializationUtils.writeString(et.toString(), dataOutput);
			this.subEncoder.writeObject(dataOutput);
		}
		// The buffer contents are not written. Only the count is written, from which readObject
		// rebuilds the buffer.
		dataOutput.writeInt(this.depth);
		dataOutput.writeInt(this.subDataType.toInt());
		dataOutput.writeInt(this.elementCount);
	}

}
