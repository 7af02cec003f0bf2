/*
 * Carries a list of integer index pairs together with a VarList and serializes both to a binary
 * stream. writeObject writes a presence marker named "T", then, only when the list exists, its
 * size and two ints per pair, and finally the VarList through ACSerializationUtils. readObject
 * reads them back in exactly that order, so the two methods must change together. The no-argument
 * constructor leaves both fields null for an instance that readObject then fills.
 */
package com.qualara.ac.descriptives.selectionstrategy;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;
import com.qualara.ac.acbase.Tuple2;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SelectionStrategySharedData implements ACSerializable {

    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    private static final long serialVersionUID = 6557845325004673546L;
    /**
     * Stored as the constructor receives it, without copying, so later changes the caller makes to
     * the list are visible here.
     */
    private List<Tuple2<Integer, Integer>> bivPairIndexList = null;
    private VarList varList = null;
    
    public SelectionStrategySharedData(List<Tuple2<Integer, Integer>> bivPairIndexList,
                               VarList varList) {
        this.bivPairIndexList = bivPairIndexList;
        this.varList = varList;
    }
    
    public SelectionStrategySharedData(){
        this(null, null);
    }
    
    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        
        ACSerializationUtils.writeObjectExistFlag("T", null != bivPairIndexList,
                dataOutput);
        
        int size = 0;
       
        // When the list is null no size is written at all; the reader learns this from the marker
        // alone.
        if(null != bivPairIndexList) {
            size = bivPairIndexList.size();
            dataOutput.writeInt(size);
            for (Tuple2<Integer, Integer> pair : bivPairIndexList) {
                // Each Integer is unboxed here, so a pair holding null throws NullPointerException
                // partway through the stream.
                dataOutput.writeInt(pair.first);
                dataOutput.writeInt(pair.second);
            }
        }
        
        // The VarList follows the pairs whether or not the list was present.
        ACSerializationUtils.writeObject(VarList.class, varList, dataOutput);
    }

    @Override
    public SelectionStrategySharedData readObject(DataInput dataInput) throws IOException {
        
        int size;
        
        if (ACSerializationUtils.readObjectExistFlag("T", dataInput)) {
            
            size = dataInput.readInt();
            
            // Sizing the ArrayList from the stream value means a negative count throws
            // IllegalArgumentException before any pair is read.
            bivPairIndexList = new ArrayList<Tuple2<Integer, Integer>>(size);
            
            Tuple2<Integer, Integer> pair;
            
            for(int i = 0; i < size; ++i) {
                int first = dataInput.readInt();
                int second = dataInput.readInt();
                pair = new Tuple2<Integer, Integer>(first, second); 
                bivPairIndexList.add(pair);
            }

        } else {
            // Restores null rather than an empty list, so a round trip keeps that distinction.
            bivPairIndexList = null;
        }
        
        // Read last, matching the write order.
        varList = ACSerializationUtils.readObject(VarList.class, dataInput);
        return this;
    }

    public List<Tuple2<Integer, Integer>> getBivPairIndexList() {
        return bivPairIndexList;
    }

    public VarList getVarList() {
        return varList;
    }
}
