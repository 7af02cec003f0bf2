/*
 * Carries the structure-detection output between jobs as an ACSerializable. Setters fill the
 * parallel lists, writeObject streams them in a fixed order, and readObject replaces every field
 * from a stream written that way and returns the same instance. The varList travels in the same
 * stream. SDPRecordIterator looks up the encoder for categorical list elements by position k in
 * valuesPerCatList, so entry k must belong to entry k of catListIndexList.
 */
package com.qualara.ac.sdp.datadetection;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.ac.acmetadata.encoder.CategoricalEncoder;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the descriptives run found out about the structured (list and map) fields: for each
 * continuous list field its maximal length, for each categorical list field its maximal length and
 * the categories of its elements, for each map field the names of its sub-fields. The lists run
 * parallel to the index lists (entry i belongs to the field at index i of its index list).
 */
public class DataDetectionResult implements ACSerializable {

    private static final long serialVersionUID = 3417452389127738114L;

    /**
     * Fields start as empty lists rather than null, so getters on a fresh instance return empty
     * lists and loops over them run zero times.
     */
    private List<Integer> scaListIndexList = new ArrayList<Integer>();
    private List<Integer> maxLenPerConList = new ArrayList<Integer>();
    private List<Integer> catListIndexList = new ArrayList<Integer>();
    private List<Integer> maxLenPerCatList = new ArrayList<Integer>();
    /**
     * Entry k encodes the elements of the field at entry k of catListIndexList; SDPRecordIterator
     * relies on this position match.
     */
    private List<CategoricalEncoder> valuesPerCatList = new ArrayList<CategoricalEncoder>();
    private List<Integer> mapIndexList = new ArrayList<Integer>();
    /**
     * This is the only field written here with its own presence flag, so a null value survives a
     * write and read.
     */
    private List<List<String>> subFieldsPerMapField = new ArrayList<List<String>>();
    private VarList varList;

    public DataDetectionResult() {
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The order of these writes is the stream format. readObject reads the same fields in the
        // same sequence, so changing one side without the other misreads every later field.
        ACSerializationUtils.writeIntList(scaListIndexList, dataOutput);
        ACSerializationUtils.writeIntList(maxLenPerConList, dataOutput);
        ACSerializationUtils.writeIntList(catListIndexList, dataOutput);
        ACSerializationUtils.writeIntList(maxLenPerCatList, dataOutput);
        ACSerializationUtils.writeObjectList(CategoricalEncoder.class, valuesPerCatList, dataOutput);
        ACSerializationUtils.writeIntList(mapIndexList, dataOutput);
        // This label must match the one readObject checks.
        ACSerializationUtils.writeObjectExistFlag("SubFields", subFieldsPerMapField != null, dataOutput);
        if (subFieldsPerMapField != null) {
            dataOutput.writeInt(subFieldsPerMapField.size());
            for (List<String> subFields : subFieldsPerMapField)
                ACSerializationUtils.writeStringList(subFields, dataOutput);
        }
        ACSerializationUtils.writeObject(VarList.class, varList, dataOutput);
    }

    @Override
    public DataDetectionResult readObject(DataInput dataInput) throws IOException {
        scaListIndexList = ACSerializationUtils.readIntArrayList(dataInput);
        maxLenPerConList = ACSerializationUtils.readIntArrayList(dataInput);
        catListIndexList = ACSerializationUtils.readIntArrayList(dataInput);
        maxLenPerCatList = ACSerializationUtils.readIntArrayList(dataInput);
        valuesPerCatList = ACSerializationUtils.readObjectArrayList(CategoricalEncoder.class, dataInput);
        mapIndexList = ACSerializationUtils.readIntArrayList(dataInput);
        // Reset first so that, on a reused instance, a stream whose flag says absent leaves the
        // field null instead of keeping the previous list.
        subFieldsPerMapField = null;
        if (ACSerializationUtils.readObjectExistFlag("SubFields", dataInput)) {
            int size = dataInput.readInt();
            // A negative count is rejected before allocation; a negative ArrayList capacity would
            // otherwise throw IllegalArgumentException instead of IOException.
            if (size < 0)
                throw new IOException("Invalid size: " + size);
            subFieldsPerMapField = new ArrayList<List<String>>(size);
            for (int i = 0; i < size; i++)
                subFieldsPerMapField.add(ACSerializationUtils.readStringArrayList(dataInput));
        }
        varList = ACSerializationUtils.readObject(VarList.class, dataInput);
        // Returns this instance rather than a new one, so the object the caller passed is the one
        // filled.
        return this;
    }

    public List<Integer> getScaListIndexList() {
        return scaListIndexList;
    }

    /**
     * Each setter stores the given list as it is, so callers must keep every index list and its
     * parallel lists the same length.
     */
    public void setScaListIndexList(List<Integer> scaListIndexList) {
        this.scaListIndexList = scaListIndexList;
    }

    public List<Integer> getMaxLenPerConList() {
        return maxLenPerConList;
    }

    public void setMaxLenPerConList(List<Integer> maxLenPerConList) {
        this.maxLenPerConList = maxLenPerConList;
    }

    public List<Integer> getCatListIndexList() {
        return catListIndexList;
    }

    public void setCatListIndexList(List<Integer> catListIndexList) {
        this.catListIndexList = catListIndexList;
    }

    public List<Integer> getMaxLenPerCatList() {
        return maxLenPerCatList;
    }

    public void setMaxLenPerCatList(List<Integer> maxLenPerCatList) {
        this.maxLenPerCatList = maxLenPerCatList;
    }

    public List<CategoricalEncoder> getValuesPerCatList() {
        return valuesPerCatList;
    }

    public void setValuesPerCatList(List<CategoricalEncoder> valuesPerCatList) {
        this.valuesPerCatList = valuesPerCatList;
    }

    public List<Integer> getMapIndexList() {
        return mapIndexList;
    }

    public void setMapIndexList(List<Integer> mapIndexList) {
        this.mapIndexList = mapIndexList;
    }

    public List<List<String>> getSubFieldsPerMapField() {
        return subFieldsPerMapField;
    }

    public void setSubFieldsPerMapField(List<List<String>> subFieldsPerMapField) {
        this.subFieldsPerMapField = subFieldsPerMapField;
    }

    public VarList getVarList() {
        return varList;
    }

    public void setVarList(VarList varList) {
        this.varList = varList;
    }
}
