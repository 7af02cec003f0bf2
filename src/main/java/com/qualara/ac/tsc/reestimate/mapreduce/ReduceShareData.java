/*
 * Bundles the MapReduceState and the VarList handed to reducers and serializes them as one unit.
 * writeObject writes the state and then the variable list through ACSerializationUtils, and
 * readObject reads them back in that same order, so the two methods must change together.
 */
package com.qualara.ac.tsc.reestimate.mapreduce;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.acmetadata.VarList;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Share data to the reducer
 *
 */
public class ReduceShareData implements ACSerializable {
    public String copyright()
    {
        return "Copyright IBM Corp. 2011";
    }

    private static final long serialVersionUID = -2059920666793160197L;

    /**
     * Both fields stay null after the no-argument constructor until readObject fills them.
     */
    private MapReduceState mapRedSD = null;
    public MapReduceState getMapRedSD() { return mapRedSD; }
    public VarList getVarList() { return varList; }
    private VarList varList = null;

    public ReduceShareData() {}

    public ReduceShareData( MapReduceState mapRedSD, VarList varList ) {
        this.mapRedSD = mapRedSD;
        this.varList = varList;
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {

    	ACSerializationUtils.writeObject(MapReduceState.class, mapRedSD, dataOutput);
        ACSerializationUtils.writeObject(VarList.class, varList, dataOutput);
    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {

    	mapRedSD = ACSerializationUtils.readObject(MapReduceState.class, dataInput);
    	varList = ACSerializationUtils.readObject(VarList.class, dataInput);

        return this;
    }
}//ReduceShareData
