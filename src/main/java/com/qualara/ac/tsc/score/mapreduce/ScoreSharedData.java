/*
 * Carries a map from each key to its list of target field ID strings, plus an input VarList,
 * through the ACSerializable byte format. writeObject writes the entry count, then each key
 * followed by its string list, then the VarList. readObject reads the same sequence back into a
 * new HashMap and a new VarList and returns this object. writeObject dereferences both fields, so
 * both must be non-null before it is called; the one-argument constructor leaves inputVarList null
 * until setInputVarList is called.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoreSharedData implements ACSerializable {
    
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * serialVersionUID
    */
    private static final long serialVersionUID = -8003473582662068502L;
    
    /**
     * targets4Key this store key and its target field IDs
     */
    private Map<String, List<String>> targets4Key = null;
    
    //Input VarList
    private VarList inputVarList = null;

    /**
     * Both fields stay null here; readObject is what fills them.
     */
    public ScoreSharedData() {
    }
    
    /**
     * Constructor
     * @param targets4Key
     */
    public ScoreSharedData(Map<String, List<String>> targets4Key) {
        this.targets4Key = targets4Key;
    }
    
    /**
     * Constructor
     *
     * @param targets4Key
     * @param inputVarList
     */
    public ScoreSharedData(Map<String, List<String>> targets4Key, VarList inputVarList) {
        this.targets4Key = targets4Key;
        this.inputVarList = inputVarList;
    }

    /**
     * getKeyTargetsInfo
     * @return Map<String, List<String>>
     */
    public Map<String, List<String>> getKeyTargetsInfo() {
        return targets4Key;
    }
    
    /**
    * @param dataOutput
    * @throws IOException 
     * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
    */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Keys are written in the map's iteration order; readObject puts them back into a HashMap,
        // so that order does not matter to the reader.
        Set<String> keySet = targets4Key.keySet();
        // The count goes first so readObject knows how many key and list pairs to read; an empty
        // map writes 0 and no entries.
        dataOutput.writeInt(keySet.size());
        for (String key : keySet) {
            dataOutput.writeUTF(key);
            ACSerializationUtils.writeStringList(targets4Key.get(key), dataOutput);
        }
        // The VarList is written after every map entry, so readObject must read it only after the
        // loop has consumed all pairs.
        inputVarList.writeObject(dataOutput);
    }

    /**
    * @param dataInput
    * @return this object
    * @throws IOException 
     * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
    */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        // Any existing map is replaced rather than merged, so entries from before the read are
        // lost.
        targets4Key = new HashMap<String, List<String>>();
        int size = dataInput.readInt();
        for (int i = 0; i < size; i++) {
            String key = dataInput.readUTF();
            ArrayList<String> targetList = ACSerializationUtils.readStringArrayList(dataInput);
            targets4Key.put(key, targetList);
        }
        // A fresh VarList is created to read into, so any list set earlier through the constructor
        // or setInputVarList is discarded.
        inputVarList = new VarList();
        inputVarList.readObject(dataInput);
        // Returns this instance, now filled, rather than a new object.
        return this;
    }

    /**
     * inputVarList
     * @return the inputVarList
     */
    public VarList getInputVarList() {
        return inputVarList;
    }

    /**
     * inputVarList
     * @param inputVarList the inputVarList to set
     */
    public void setInputVarList(VarList inputVarList) {
        this.inputVarList = inputVarList;
    }
}
