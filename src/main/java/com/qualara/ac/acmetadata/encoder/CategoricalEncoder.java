/*
 * Maps discrete DataVal values to consecutive integer codes, in the order the values are first
 * added, and maps codes back to values. Three parallel structures stay in step: valuesMap gives
 * value to code, values gives code to value, and valueLabels holds one optional label per code.
 * Every add appends to all three, so a code is an index into both lists. encode can grow the
 * mapping up to maxCats, while encodeConst only looks values up; isValidValue uses that lookup to
 * limit input to a preloaded set when one was given.
 */
package com.qualara.ac.acmetadata.encoder;

import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Categorical encoder.
 * 
 */
public class CategoricalEncoder extends AbstractEncoder implements Encoder, Cloneable {
    private static final long serialVersionUID = -6996749772725846825L;
    
    /**
     * Value-to-code lookup; each code equals the value's index in values.
     */
    protected HashMap<DataVal, Integer> valuesMap = new HashMap<DataVal, Integer>();
    protected ArrayList<DataVal> values = new ArrayList<DataVal>();
    /**
     * One label per code, parallel to values; entries stay null until a label is set.
     */
    protected ArrayList<String> valueLabels = new ArrayList<String>();
    /**
     * The default of Integer.MAX_VALUE means no cap; only encode checks it, so values added
     * through the constructor or addMissingValue are not limited by it.
     */
    protected int maxCats = Integer.MAX_VALUE;
    protected DataVal missValReplacement;
    /**
     * Only setTrueValue assigns this, and only to a value that already has a code.
     */
    protected DataVal trueValue;
    /**
     * When true there is no fixed list of allowed values, so isValidValue does not require a known
     * code and encode may add new values.
     */
    protected boolean isValidValuesEmpty;

    /**
     * Creates an instance of Categorical encoder with empty supported 
     * values list.
     */
    public CategoricalEncoder() {
        super();
        this.isValidValuesEmpty = true;
    }

    /**
     * Creates an instance of Categorical encoder.
     * 
     * @param theValues 
     *            unordered list of supported values
     */
    public CategoricalEncoder(List<DataVal> theValues) {
        super();

        // An empty list behaves like the no-argument constructor. A list with duplicates yields
        // one code per distinct value; for example, [a, b, a] gives a=0 and b=1.
        this.isValidValuesEmpty = theValues.isEmpty();

        for (DataVal val : theValues) {
            addEncodeValue(val);
        }
    }

    /**
     * Creates an instance of Categorical encoder.
     * 
     * @param numCats
     *            number of categories
     */
    public CategoricalEncoder(int numCats) {
        super();
        // This only reserves list capacity; the encoder still has zero categories and maxCats
        // stays unlimited.
        values.ensureCapacity(numCats);
        this.isValidValuesEmpty = true;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getEncoderType()
     */
    @Override
    public EncoderType getEncoderType() {
        return EncoderType.Categorical;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getNumOfCategories()
     */
    @Override
    public int getNumOfCategories() {
        // This counts the distinct values, which equals values.size() because both grow together.
        return valuesMap.size();
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#setMaxNumOfCategories(int)
     */
    @Override
    public void setMaxNumOfCategories(int nMax) {
        this.maxCats = nMax;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#encode(com.qualara.datarecord.DataVal)
     */
    @Override
    public double encode(DataVal val) {
        // The missing marker is returned when val has no code and cannot be added.
        double result = MissingValue.getMissing();
        Integer code = valuesMap.get(val);

        if (code != null) {
            result = code.intValue();
        } else {
            // A new value gets the next code, equal to the current size. With maxCats 2 and codes
            // a=0 and b=1, a new value c returns missing and is not stored. When a fixed list was
            // given and includeNotValid is off, isValidValue rejects unknown values, so nothing
            // new is added.
            if (isValidValue(val) && values.size() < this.maxCats) {
                int lastCode = values.size();
                valuesMap.put(val, Integer.valueOf(lastCode));

                result = lastCode;
                values.add(val);
                // A null placeholder keeps valueLabels the same length as values.
                valueLabels.add(null);
            }
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#encodeConst(com.qualara.datarecord.DataVal)
     */
    @Override
    public double encodeConst(DataVal val) {
        // Pure lookup that never changes the mapping; an unknown value gives the missing marker.
        double result = MissingValue.getMissing();
        Integer code = valuesMap.get(val);

        if (code != null) {
            result = code.intValue();
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.AbstractEncoder#isValidValue(com.qualara.datarecord.DataVal)
     */
    @Override
    public boolean isValidValue(DataVal val) {
        boolean result = super.isValidValue(val);

        // To check is this is in supported list of values or not
        if (result && !includeNotValid && !isValidValuesEmpty) {
            // encodeConst is used rather than encode so that checking validity never adds a value.
            result = !MissingValue.isMissing(encodeConst(val));
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#decode(int)
     */
    @Override
    public DataVal decode(int code) {
        // Negative or too-large codes return null rather than throwing.
        DataVal result = null;
        if (code >= 0 && code < this.values.size()) {
            result = values.get(code);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getValueLabels()
     */
    @Override
    public List<String> getValueLabels() {
        return this.valueLabels;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#setValueLabels(java.util.List)
     */
    @Override
    public void setValueLabels(List<String> labels) {
        // The result always has exactly values.size() entries: extra labels are dropped and a
        // short list is padded with nulls. For example, three values with labels ["x"] give ["x",
        // null, null].
        this.valueLabels.clear();
        if (labels.size() >= this.values.size()) {
            this.valueLabels.addAll(labels.subList(0, this.values.size()));
        } else {
            this.valueLabels.addAll(labels);
            this.valueLabels.addAll(Arrays.asList(new String[this.values.size() - labels.size()]));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getLabelOfValue(int)
     */
    @Override
    public String getLabelOfValue(int code) {
        String result = null;

        // An out-of-range code returns null, the same as a code with no label.
        if (code >= 0 && code < this.valueLabels.size()) {
            result = valueLabels.get(code);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#setLabelOfValue(int, java.lang.String)
     */
    @Override
    public void setLabelOfValue(int code, String label) {
        // Out-of-range codes are ignored silently, so this cannot lengthen the label list.
        if (code >= 0 && code < this.valueLabels.size()) {
            this.valueLabels.set(code, label);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.AbstractEncoder#addMissingValue(com.qualara.datarecord.DataVal, java.lang.String)
     */
    @Override
    public void addMissingValue(DataVal value, String label) {
        super.addMissingValue(value, label);
        // When includeUMissing is set, the missing value also gets a code; this skips the maxCats
        // and validity checks that encode applies.
        if (this.includeUMissing) {
            addEncodeValue(value);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getMissingValueReplacement()
     */
    @Override
    public DataVal getMissingValueReplacement() {
        return this.missValReplacement;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#setMissingValueReplacement(com.qualara.datarecord.DataVal)
     */
    @Override
    public void setMissingValueReplacement(DataVal mvr) {
        this.missValReplacement = mvr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#setTrueValue(com.qualara.datarecord.DataVal)
     */
    @Override
    public boolean setTrueValue(DataVal value) {
        boolean result = false;
        // A value without a code is refused: the method returns false and trueValue is left
        // unchanged.
        if (!MissingValue.isMissing(encodeConst(value))) {
            trueValue = value;
            result = true;
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getTrueValue()
     */
    @Override
    public DataVal getTrueValue() {
        return this.trueValue;
    }

    public boolean isValidValuesEmpty() {
        return isValidValuesEmpty;
    }

    /**
     * Changing this after construction switches the known-code restriction in isValidValue on or
     * off.
     */
    public void setValidValuesEmpty(boolean isEmpty) {
        this.isValidValuesEmpty = isEmpty;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#sort()
     */
    @Override
    public void sort() {
        // Labels are keyed by value before sorting, because sorting moves values but not their
        // labels. Keys are unique because valuesMap already keeps values distinct.
        HashMap<DataVal, String> labels = new HashMap<DataVal, String>(valueLabels.size());

        for (int i = 0; i < values.size(); i++) {
            labels.put(values.get(i), valueLabels.get(i));
        }

        // Sort the values into natural order.
        Collections.sort(this.values);

        // Remap the value labels to their new order
        for (int i = 0; i < values.size(); i++) {
            // Example: values [c, a] with codes c=0 and a=1 become [a, c] with a=0 and c=1, and
            // each label follows its value. put overwrites the existing keys, so the map size is
            // unchanged.
            valueLabels.set(i, labels.get(values.get(i)));

            // Reset the "value to code" map to reflect the new ordering.
            valuesMap.put(values.get(i), Integer.valueOf(i));
        }
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        super.writeObject(dataOutput);

        // Field order here must match readObject exactly.
        ACSerializationUtils.writeHashMapByDataVal2Integer(valuesMap,dataOutput);
        ACSerializationUtils.writeDataValList(values,dataOutput);
        ACSerializationUtils.writeStringList(valueLabels,dataOutput);
        dataOutput.writeInt(maxCats);
        ACSerializationUtils.writeDataVal(missValReplacement,dataOutput);
        ACSerializationUtils.writeDataVal(trueValue,dataOutput);
        dataOutput.writeBoolean(isValidValuesEmpty);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);

        // The collections are replaced whole from the stream, in the same order that writeObject
        // wrote them.
        valuesMap = ACSerializationUtils.readHashMapByDataVal2Integer(dataInput);
        values = ACSerializationUtils.readDataValArrayList(dataInput);
        valueLabels = ACSerializationUtils.readStringArrayList(dataInput);
        maxCats = dataInput.readInt();
        missValReplacement = ACSerializationUtils.readDataVal(dataInput);
        trueValue = ACSerializationUtils.readDataVal(dataInput);
        isValidValuesEmpty = dataInput.readBoolean();

        return this;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies fields shallowly; the three collections are then copied so that
        // encoding on the clone does not change the original. DataVal elements, trueValue and
        // missValReplacement are still shared.
        CategoricalEncoder result = (CategoricalEncoder) super.clone();

        result.valuesMap = (HashMap<DataVal, Integer>) valuesMap.clone();
        result.values = (ArrayList<DataVal>) values.clone();
        result.valueLabels = (ArrayList<String>) valueLabels.clone();
        result.isValidValuesEmpty = this.isValidValuesEmpty;

        return result;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new StringBuilder("CategoricalEncoder {encoderType=").append(getEncoderType()).
        append(", valuesMap=").append(valuesMap).
        append(", values=").append(values).
        append(", valueLabels=").append(valueLabels).
        append(", maxCats=").append(maxCats).
        append(", missValReplacement=").append(missValReplacement).
        append(", trueValue=").append(trueValue).
        append(", ").append(super.toString()).append("}").toString();
    }

    /**
     * Adds a value into map structures for encoding.
     * 
     * @param val
     *            value to add into encoding
     */
    private void addEncodeValue(DataVal val) {
        // Duplicate values are ignored; unlike encode, there is no maxCats or validity check.
        Integer code = valuesMap.get(val);

        if (code == null) {
            int lastCode = values.size();
            valuesMap.put(val, Integer.valueOf(lastCode));

            values.add(val);
            valueLabels.add(null);
        }
    }

}
