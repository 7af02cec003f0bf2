package com.qualara.ac.stp.mr.results;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acmetadata.VarList;
import com.qualara.analyticframework.api.parameters.Parameters;
import com.qualara.datarecord.Record;

import java.io.DataInput;

/**
 * The base class for STP finalizer component.
 * All the finalizer component should inherit from this base class.
 * 
 * The STP finalizer component is used for merging the results of the
 * STP reduce components.
 */
public abstract class StpFinalizerResult {
    protected VarList varList;
    
    protected Parameters parameters;
    
    /**
     * References are stored as passed, not copied. init must run before mergeResult or
     * getFinalizerResult so that subclasses see these fields.
     */
    protected DataInput sharedData;
    
    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }
    
    /**
     * Initialize all the necessary structure for STP finalizers.
     * 
     * @param parameters The parameters
     * @param varList The var list with all the appropriate metadata
     * @param sharedData The shared data
     */
    public void init(Parameters parameters, VarList varList, DataInput sharedData) {
        // Reassigns all three fields, so a second init replaces the earlier parameters, var list
        // and shared data.
        this.varList = varList;
        this.parameters = parameters;
        this.sharedData = sharedData;
    }

    /**
     * Merge the reduce results from current STP reduce component.
     * 
     * This method could be repeatedly called and get different part of
     * the reduce results.
     * 
     * @param record The result part serialized in a record buffer
     */
    public abstract void mergeResult(Record record);
    
    /**
     * Output the final STP finalizer result.
     * 
     * @return The final STP finalizer result
     */
    public abstract ACSerializable getFinalizerResult();
}
