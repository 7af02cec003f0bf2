/*
 * Bundles the data shared with the data descriptive job's tasks: a map from string keys to string
 * lists, plus a DataSummaryResult. writeObject streams the map first and then the summary.
 * readObject reads both back in that order into this instance and returns it.
 */
package com.qualara.ac.sdp.datadescriptive;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.ac.sdp.base.SDPSerializationUtils;
import com.qualara.ac.sdp.datasummary.DataSummaryResult;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Holds the shared data used in the data descriptive computation.
 */

public class DataDescriptiveSharedData implements ACSerializable {

	private static final long serialVersionUID = -2184716720928606007L;


	public String copyright() {
		return "Copyright IBM Corp. 2011";
	}
    
    // The no-argument constructor creates an instance without any data, which is read in later via readObject(...)
    private Map<String, List<String>> inputForTargetList = null;
    private DataSummaryResult dsResult = null;
    
    
    /**
     * This constructor delegates with two nulls, so both getters return null until readObject
     * fills the fields.
     */
    public DataDescriptiveSharedData() {
        this(null,null);
    }
    
    /**
     * The constructor keeps the given map and summary by reference and does not copy them.
     */
    public DataDescriptiveSharedData(Map<String, List<String>> inputForTargetList, DataSummaryResult dsResult) {
        this.inputForTargetList = inputForTargetList;
        this.dsResult = dsResult;
	}

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        
        // The map is written before the summary. readObject depends on this order to split the
        // stream correctly.
        SDPSerializationUtils.writeMapStringListObject(inputForTargetList, dataOutput);
        ACSerializationUtils.writeObject(DataSummaryResult.class, dsResult, dataOutput);
    }
    
    @Override
    public DataDescriptiveSharedData readObject(DataInput dataInput) throws IOException {
    	// With a null input, both fields keep their current values and the instance is returned
    	// unchanged.
    	if(dataInput != null) {
                        
            inputForTargetList = SDPSerializationUtils.readHashMapStringListObject(dataInput);
            dsResult = ACSerializationUtils.readObject(DataSummaryResult.class, dataInput);
        }
        return this;
    }
    
    public Map<String, List<String>> getInputForTargetList() {
        return this.inputForTargetList;
    }

    public DataSummaryResult getDsResult() {
        return this.dsResult;
    }
}
