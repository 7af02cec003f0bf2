package com.qualara.ac.svm.admmhelper;

import com.qualara.math.statistics.CCBitSet;

/**
 * Intermediate results for director used as input.
 */
public class ADMMDirectorInput {
    public ADMMDirectorInput() {
        super();
    }

    public String copyright() {
        return "Copyright IBM Corp. 2011";
    }

    /** Initial parameter estimates */
    private double[] initParam = null;
    
    /** Redundancy information  */
    private CCBitSet redundancy = null;

    /**
     * @return the initParam
     */
    public double[] getInitParam() {
        return initParam;
    }

    /**
     * @param initParam the initParam to set
     */
    public void setInitParam(double[] initParam) {
        // The array reference itself is stored and later returned by getInitParam, so any change
        // the caller makes to it afterwards is seen by every reader.
        this.initParam = initParam;
    }

    /**
     * @return the redundancy
     */
    public CCBitSet getRedundancy() {
        return redundancy;
    }

    /**
     * @param redundancy the redundancy to set
     */
    public void setRedundancy(CCBitSet redundancy) {
        // May stay null; the estimate plan only adds redundancy parameters when a non-null bit set
        // is supplied.
        this.redundancy = redundancy;
    }

}
