/*
 * Collects DataVal key lists mapped to lists of doubles in a hash map, so that partial results can
 * be combined and written between map-reduce steps. addGeoMap and merge fill the map, and a
 * repeated key keeps whichever value was put last. writeObject emits an entry count followed by
 * the key list and the double list of each entry, and readObject reads that same layout back.
 */
package com.qualara.ac.stemdp.stemdp.base;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acmapreduce.Mergeable;
import com.qualara.datarecord.DataVal;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * @ClassName: GeoCoorMapTableResult
 * @Description: To record the map (<Grid Key>,<Geo Center coordinate>)
 */
public class GeoCoorMapTableResult implements ACSerializable, Mergeable<ACSerializable> {
    private static final long serialVersionUID = 9185168686900787053L;
    @Override
    public String copyright() {
        return "Copyright Sample Vendor 2011";
    }
    /**
     * Keys are ArrayLists, so lookups match on the lists' equals and hashCode over their DataVal
     * elements. A key list changed after insertion can no longer be found.
     */
    private Map<ArrayList<DataVal>, ArrayList<Double>> geoKeyMap;
    private int numMerged=0;
    
    /**
     * Constructor
     */
    public GeoCoorMapTableResult() {
        geoKeyMap = new HashMap<>();
    }
    
    /**
     * add one entry
     * @param geoKeys
     * @param coordinates
     */
    public void addGeoMap(ArrayList<DataVal> geoKeys, ArrayList<Double> coordinates) {
        geoKeyMap.put(geoKeys, coordinates);
    }
    
    /**
     * Adds the entries to the current map instead of replacing it, and returns the map itself
     * rather than this object.
     */
    public Object readObject(DataInput dataInput) throws IOException {
        int numEntry = dataInput.readInt();
        for(int i=0; i<numEntry; i++) {
            ArrayList<DataVal> key = ACSerializationUtils.readDataValArrayList(dataInput);
            ArrayList<Double> value = ACSerializationUtils.readDoubleArrayList(dataInput);
            geoKeyMap.put(key, value);
        }  
        return geoKeyMap;
    }
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        Set<Map.Entry<ArrayList<DataVal>, ArrayList<Double>>> mapSet = geoKeyMap.entrySet();
        // The count goes first so readObject knows how many entries follow. Entry order is
        // whatever HashMap iteration gives.
        dataOutput.writeInt(mapSet.size());
        Iterator<Map.Entry<ArrayList<DataVal>, ArrayList<Double>>> iter = mapSet.iterator();
        while(iter.hasNext()) {
            Map.Entry<ArrayList<DataVal>, ArrayList<Double>> entry =  iter.next();
            ACSerializationUtils.writeDataValList(entry.getKey(), dataOutput );
            ACSerializationUtils.writeDoubleList(entry.getValue(), dataOutput );
        }
    }

    public Map<ArrayList<DataVal>, ArrayList<Double>> getGeoKeyMap() {
        return geoKeyMap;
    }

    @Override
    public int getNMerged() {
        return numMerged;
    }

    @Override
    public void merge(ACSerializable result) {
        // The argument must be a GeoCoorMapTableResult. Its entries overwrite same-key entries
        // here, and numMerged counts merge calls, not entries.
        GeoCoorMapTableResult addTo = (GeoCoorMapTableResult) result;
        this.geoKeyMap.putAll(addTo.geoKeyMap);
        numMerged++;
    }

}
