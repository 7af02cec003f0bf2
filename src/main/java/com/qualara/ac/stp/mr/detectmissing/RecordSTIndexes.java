/*
 * Stores, for a set of locations, their time indexes in two parallel lists. It maps each
 * (location, time) pair to a position in one flat numbering that runs through the lists in the
 * order they were added.
 */
package com.qualara.ac.stp.mr.detectmissing;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.utilities.functional.Tuple2;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordSTIndexes implements ACSerializable{
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }

    private static final long serialVersionUID = 8427001650470429103L;
    private List<Integer> locIndexes = new ArrayList<Integer>();
    private List<List<Integer>> timeIndexes = new ArrayList<List<Integer>>();
    
    /**
     * Entries keep their order of addition; lookups assume locIndex ascends across calls and each
     * times list is sorted ascending.
     */
    public void addRecords(int locIndex, List<Integer> times){
        locIndexes.add(locIndex);
        timeIndexes.add(times);
    }
    
    /**
     * Returns (location index, flat position) for each location that holds the time; recordIndex
     * is the offset of list i. With locIndexes [0,2] and times [[3,5],[5]], time 5 gives (0,1) and
     * (2,2).
     */
    public List<Tuple2<Integer, Integer>> getLocationsByTime(int time){
        List<Tuple2<Integer, Integer>> locs = new ArrayList<Tuple2<Integer, Integer>>();
        int recordIndex = 0;
        for (int i = 0; i < locIndexes.size(); i++){
            int find2 = Collections.binarySearch(timeIndexes.get(i), time);
            if (find2 >= 0){
                locs.add(new Tuple2(locIndexes.get(i), recordIndex + find2));
            }
            recordIndex += timeIndexes.get(i).size();
        }
        return locs;
    }
    
    public int calculateSize(){
        int ret= 0;
        for (List<Integer> cur : timeIndexes){
            ret += cur.size();
        }
        return ret;
    }
    
    /**
     * Returns -1 when the location or the time is absent. In the example above,
     * indexOfRecords(2,5) finds list 1 at position 0, adds list 0's size of 2, and returns 2.
     */
    public int indexOfRecords(int local, int time){
        int ret = -1;
        int find1 = Collections.binarySearch(locIndexes, local);
        if (find1 >= 0){
            int find2 = Collections.binarySearch(this.timeIndexes.get(find1), time);
            if (find2 < 0){
                return ret;
            }
            ret = find2;
            for (int i = 0; i < find1; i++){
                ret += timeIndexes.get(i).size();
            }
        }
        return ret;
    }
    
    /**
     * Writes the count, then for each location its index, its time count and its times; readObject
     * appends them to the current lists.
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
       dataOutput.writeInt(locIndexes.size());
       for (int i = 0; i < locIndexes.size(); i++){
           dataOutput.writeInt(locIndexes.get(i));
           dataOutput.writeInt(timeIndexes.get(i).size());
           for (Integer t : timeIndexes.get(i)){
               dataOutput.writeInt(t);
           }
       }
    }

    
    public Object readObject(DataInput dataInput) throws IOException {
        int locSize = dataInput.readInt();
        for (int i = 0; i < locSize; i++){
            this.locIndexes.add(dataInput.readInt());
            int timeSize = dataInput.readInt();
            List<Integer> times = new ArrayList<Integer>();
            for (int t = 0; t < timeSize; t++){
                times.add(dataInput.readInt());
            }
            timeIndexes.add(times);
        }
        return this;
    }

    @Override
    public String toString() {
        return "RecordSTIndexes [locIndexes=" + locIndexes + ", timeIndexes=" + timeIndexes + "]";
    }
}
