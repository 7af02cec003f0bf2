/*
 * Classifies values as missing, valid or invalid for the encoder subclasses, and supplies defaults
 * for the rest of the Encoder interface. Missing values are kept in a list, in a parallel list of
 * labels, and in a map from value to list index. Missing intervals, one valid interval and two
 * flags also feed the checks. isValidValue builds on isMissingValue, and isInvalidValue builds on
 * both. encode, encodeConst and decode are abstract, while many other methods return zero, null or
 * empty results or do nothing. writeObject and readObject must keep the same field order.
 */
package com.qualara.ac.acmetadata.encoder;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.collections.ArrayUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.Interval;
import com.qualara.datarecord.DataVal;
import com.qualara.datarecord.ListVal;
import com.qualara.datarecord.RealVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class AbstractEncoder implements Encoder, Cloneable {

    private static final long serialVersionUID = 6809282136202295236L;

    /** Missing values. */
    protected ArrayList<DataVal> missValues;

    /** Missing value labels. */
    protected ArrayList<String> missValueLabels;

    /** Missing intervals. */
    protected ArrayList<Interval> missIntervals;

    /** Valid interval */
    protected Interval validInterval;

    /** Include unlisted Missing values. */
    protected boolean includeUMissing = false;

    /** Include not valid values. */
    protected boolean includeNotValid = false;

    /**
     * HashMap for indexing missing values. The map maps a missing value to the index of the missing list.
     */
    private HashMap<DataVal, Integer> missingValuesMap;

    /**
     * Flag indicating whether encoder has value list.
     */
    private boolean hasValueList = false;

    @Override
    public EncoderType getEncoderType() {
	return EncoderType.Unknown;
    }

    @Override
    public int getNumOfCategories() {
	return 0;
    }

    @Override
    public void setMaxNumOfCategories(int nMax) {
    }

    @Override
    public abstract double encode(DataVal val);

    @Override
    public double[] encodeList(DataVal val) {
	return ArrayUtils.ZERO_DOUBLE_ARRAY;
    }

    @Override
    public abstract double encodeConst(DataVal val);

    @Override
    public double[] encodeConstList(DataVal val) {
	return ArrayUtils.ZERO_DOUBLE_ARRAY;
    }

    @Override
    public boolean isMissingValue(DataVal val) {
	// Null values, values flagged null, and real values that MissingValue marks as missing always
	// count as missing, whatever includeUMissing holds.
	boolean result = val == null || val.isNull() || (ACUtils.isRealVal(val) && MissingValue.isMissing(((RealVal) val).getVal()));
	// The listed intervals and values are consulted only while includeUMissing is false. For
	// example, if an interval containing -5 is listed and the flag is true, -5 is not reported as
	// missing.
	if (!result && !this.includeUMissing) {
	    if (this.missIntervals != null) {
		for (Interval interval : this.missIntervals) {
		    if (interval.contains(val)) {
			return true;
		    }
		}
	    }
	    // The lookup goes through the map rather than scanning missValues, so a match relies on
	    // the equals and hashCode of DataVal.
	    if (this.missingValuesMap != null && this.missingValuesMap.containsKey(val)) {
		return true;
	    }
	}
	return result;

    }

    @Override
    public boolean isValidValue(DataVal val) {
	boolean result = false;
	result = !isMissingValue(val);
	// The valid interval narrows non-missing values only when includeNotValid is false. A null
	// validInterval leaves every non-missing value valid.
	if ((result) && (!includeNotValid) && (validInterval != null)) {
	    result = validInterval.contains(val);
	}
	return result;
    }

    @Override
    public boolean isInvalidValue(DataVal val) {
	boolean result = false;
	// With includeNotValid true nothing is ever invalid. Otherwise invalid means non-missing but
	// outside validInterval; note that isMissingValue runs twice here, once directly and once
	// inside isValidValue.
	if (!includeNotValid) {
	    result = (!isMissingValue(val)) && (!isValidValue(val));
	}
	return result;
    }

    @Override
    public abstract DataVal decode(int code);

    @Override
    public DataVal decodeList(int[] codes) {
	return ListVal.makeNull();
    }

    @Override
    public List<String> getValueLabels() {
	return null;
    }

    @Override
    public void setValueLabels(List<String> labels) {
    }

    @Override
    public String getLabelOfValue(int code) {
	return null;
    }

    @Override
    public void setLabelOfValue(int code, String label) {
    }

    @Override
    public void addMissingValue(DataVal value, String label) {
	// The list and the map are created together, so adding through this method keeps both present.
	// The labels list is checked on its own, since it can exist independently after readObject.
	if (this.missValues == null) {
	    this.missValues = new ArrayList<DataVal>();
	    this.missingValuesMap = new HashMap<DataVal, Integer>();
	}
	if (this.missValueLabels == null) {
	    this.missValueLabels = new ArrayList<String>();
	}
	this.missValues.add(value);
	// The index stored is the slot just appended. Adding a value twice leaves both entries in the
	// list, while the map keeps the later index; for example, adding A, B, A maps A to 2.
	this.missingValuesMap.put(value, this.missValues.size() - 1);
	this.missValueLabels.add(label);
    }

    @Override
    public List<DataVal> getMissingValues() {
	return this.missValues;
    }

    @Override
    public List<String> getMissingValueLabels() {
	return this.missValueLabels;
    }

    @Override
    public void addMissingInterval(Interval interval) {
	if (this.missIntervals == null) {
	    this.missIntervals = new ArrayList<Interval>();
	}
	this.missIntervals.add(interval);
    }

    @Override
    public List<Interval> getMissingIntervals() {
	return this.missIntervals;
    }

    @Override
    public DataVal getMissingValueReplacement() {
	return null;
    }

    @Override
    public void setMissingValueReplacement(DataVal mvr) {
    }

    @Override
    public boolean setTrueValue(DataVal value) {
	return false;
    }

    @Override
    public DataVal getTrueValue() {
	return null;
    }

    @Override
    public boolean isIncludeUMissing() {
	return includeUMissing;
    }

    @Override
    public void setIncludeUMissing(boolean includeUMissing) {
	this.includeUMissing = includeUMissing;
    }

    @Override
    public boolean isIncludeNotValid() {
	return includeNotValid;
    }

    @Override
    public void setIncludeNotValid(boolean includeNotValid) {
	this.includeNotValid = includeNotValid;
    }

    @Override
    public Interval getValidInterval() {
	return validInterval;
    }

    @Override
    public void setValidInterval(Interval validInterval) {
	this.validInterval = validInterval;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
	// This sequence must match readObject field for field. The map is written as well instead of
	// being rebuilt from missValues on reading.
	ACSerializationUtils.writeDataValList(this.missValues, dataOutput);
	ACSerializationUtils.writeStringList(this.missValueLabels, dataOutput);
	ACSerializationUtils.writeObjectList(Interval.class, this.missIntervals, dataOutput);
	ACSerializationUtils.writeObject(Interval.class, this.validInterval, dataOutput);
	dataOutput.writeBoolean(this.includeUMissing);
	dataOutput.writeBoolean(this.includeNotValid);
	ACSerializationUtils.writeHashMapByDataVal2Integer(this.missingValuesMap, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
	this.missValues = ACSerializationUtils.readDataValArrayList(dataInput);
	this.missValueLabels = ACSerializationUtils.readStringArrayList(dataInput);
	this.missIntervals = ACSerializationUtils.readObjectArrayList(Interval.class, dataInput);
	this.validInterval = ACSerializationUtils.readObject(Interval.class, dataInput);
	this.includeUMissing = dataInput.readBoolean();
	this.includeNotValid = dataInput.readBoolean();
	// The map is taken from the stream as written, not derived from missValues.
	this.missingValuesMap = ACSerializationUtils.readHashMapByDataVal2Integer(dataInput);
	return this;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
	// super.clone copies references, so each container is replaced below. The list and map copies
	// are shallow and share their DataVal and String elements, but adding to or removing from them
	// leaves this encoder untouched.
	AbstractEncoder result = (AbstractEncoder) super.clone();
	result.missValues = this.missValues != null ? (ArrayList<DataVal>) this.missValues.clone() : null;
	result.missValueLabels = this.missValueLabels != null ? (ArrayList<String>) this.missValueLabels.clone() : null;
	if (this.missIntervals != null) {
	    result.missIntervals = (ArrayList<Interval>) this.missIntervals.clone();
	    // Each interval is cloned individually, so changing an interval of the copy does not alter
	    // this encoder's intervals.
	    for (int i = 0; i < this.missIntervals.size(); i++) {
		result.missIntervals.set(i, this.missIntervals.get(i).clone());
	    }
	}
	result.validInterval = this.validInterval != null ? this.validInterval.clone() : null;
	result.missingValuesMap = this.missingValuesMap != null ? (HashMap<DataVal, Integer>) this.missingValuesMap.clone() : null;
	return result;
    }

    @Override
    public String toString() {
	// missingValuesMap and hasValueList are left out of the text.
	StringBuilder sb = new StringBuilder();
	sb.append("AbstractEncoder [missValues=");
	sb.append(missValues);
	sb.append(", missValueLabels=");
	sb.append(missValueLabels);
	sb.append(", missIntervals=");
	sb.append(missIntervals);
	sb.append(", validInterval=");
	sb.append(validInterval);
	sb.append(", includeUMissing=");
	sb.append(includeUMissing);
	sb.append(", includeNotValid=");
	sb.append(includeNotValid);
	sb.append("]");
	return sb.toString();
    }

    @Override
    public void setHasValueListTag(boolean tag) {
	// The tag is held only in memory: writeObject, readObject and toString ignore it, while clone
	// keeps it through super.clone.
	this.hasValueList = tag;
    }

    @Override
    public boolean hasValueList() {
	return this.hasValueList;
    }

    @Override
    public void sort() {
    }
}
