package com.qualara.ac.stp.mr.results;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.Record;

import java.io.DataInput;

/**
 * The base class for STP reduce component.
 * All the reduce component should inherit from this base class.
 * 
 * The STP reduce component produces sub-results to be merged
 * in the final result component.
 */
public abstract class StpReduceResult {
    /**
     * Reducers receive no VarList; only the parameters and the shared data are kept.
     */
    protected Parameters parameters;
    
    protected DataInput sharedData;
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    /**
     * Initialize all the necessary structure for STP reducer.
     * 
     * @param parameters The parameters
     * @param sharedData The shared data
     */
    public void init(Parameters parameters, DataInput sharedData) {
        // References are stored as passed. Subclasses overriding init should call this first so
        // these fields are set before they are read.
        this.parameters = parameters;
        this.sharedData = sharedData;
    }
    
    /**
     * Merge the results from STP mapper.
     * This method could be repeatedly called and get different
     * sort result from current mapper component.
     * 
     * @param record The result part serialized in a record buffer
     */
    public abstract void mergeResult(Record record);
    
    /**
     * Output the final STP reduce result.
     * 
     * @return The final STP reduce result
     */
    public abstract ACSerializable getReduceResult();
}
