/*
 * Pairs a key name with a list of TimeSeriesData predictors and moves them through the
 * ACSerializable byte format. writeObject writes the key as UTF, then the list size, then each
 * element through its own writeObject. readObject reads back in the same order, rebuilding each
 * element from a new TimeSeriesData. Both fields must be non-null before writing.
 */
package com.qualara.ac.tsc.score.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.tsc.score.base.TimeSeriesData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelectedData implements ACSerializable {
    
    public String copyright() {
        return "Copyright Example Corp. 2011";
    }

    /**
     * serialVersionUID
    */
    private static final long serialVersionUID = 5398224261841684500L;
    
    /**
     * keyName the name of key
     */
    private String keyName = null;
    
    /**
     * predictorsData a list of predictors data
     */
    private List<TimeSeriesData> predictorsData = null;
    
    /**
     * Both fields stay null until readObject fills them.
     */
    public SelectedData() {
    }
    
    /**
     * Constructor
     * @param keyName
     * @param predictData
     */
    public SelectedData(String keyName, List<TimeSeriesData> predictData) {
        this.keyName = keyName;
        // The list is kept by reference, so later changes the caller makes to it are seen here and
        // are written by writeObject.
        this.predictorsData = predictData;
    }

    /**
     * predictorsData
     * @return the predictorsData
     */
    public List<TimeSeriesData> getPredictorsData() {
        return predictorsData;
    }
    
    /**
     * keyName
     * @return the keyName
     */
    public String getKeyName() {
        return keyName;
    }

    /**
    * @param dataOutput
    * @throws IOException 
     * @see com.qualara.ac.acbase.serialization.ACSerializable#writeObject(java.io.DataOutput)
    */
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        dataOutput.writeUTF(keyName);
        // The size is written before the elements so the reader knows how many TimeSeriesData
        // records follow.
        dataOutput.writeInt(predictorsData.size());
        for (int i = 0; i < predictorsData.size(); i++) {
            predictorsData.get(i).writeObject(dataOutput);
        }
        
    }

    /**
    * @param dataInput
    * @return the predictors data that was read
    * @throws IOException 
     * @see com.qualara.ac.acbase.serialization.ACSerializable#readObject(java.io.DataInput)
    */
    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        this.keyName = dataInput.readUTF();
        int size = dataInput.readInt();
        // Capacity comes from the stored count; a count of 0 gives an empty list, and any earlier
        // list is replaced.
        predictorsData = new ArrayList<TimeSeriesData>(size);
        for (int i = 0; i < size; i++) {
            TimeSeriesData tsData = new TimeSeriesData();
            tsData.readObject(dataInput);
            predictorsData.add(tsData);
        }
        // Returns the predictor list, not this object; a caller that also needs the key must call
        // getKeyName on this instance.
        return predictorsData;
    }


}
