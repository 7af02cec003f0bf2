package com.qualara.ac.association.util;

import java.io.Serializable;

/**
 * The SPSSMCStatus class contains an errorCode value and also data
 * designed to return some basic information from the input iterator 
 * callback and the output handler of the SPSSMCBuffer to enable the
 * user to determine when processing should be terminated.  
 */

public class SPSSMCStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The copyright() method retrieves the copyright text.
     */
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Both data arrays hold exactly three slots, so the datum setters and getters accept indices 0
     * to 2 only. Any other index throws ArrayIndexOutOfBoundsException.
     */
    private static final int DATASIZE = 3;

    /**
     * Contains the error code of the most-recently calculated value.
     */
    private long fErrorCode;

    /**
     * The error type of the most recently-calculated value.
     */
    private short fErrorType;

    /**
     * Stores discrete data values.
     */
    private long[] fDiscreteData; 

    /**
     * Stores continuous (double precision) data values.
     */
    private double[] fScaleData;     

    /**
     * Constructor, creates an error free status.
     */
    public SPSSMCStatus() {
        // Error code and error type keep their default of zero, so this status reports isOK() true
        // and getErrorCode() 0.
        fDiscreteData = new long[DATASIZE];
        fScaleData = new double[DATASIZE];
    }

    /**
     * Constructor, creates a status with the supplied error code.
     * @param errorCode the error code.
     * @param justWarning true if the status is only a warning.
     */
    public SPSSMCStatus(long errorCode, boolean justWarning) {
        fDiscreteData = new long[DATASIZE];
        fScaleData = new double[DATASIZE];
        fErrorCode = errorCode;
        // The sign of the error type carries the severity: 1 for a warning, -1 for an error. This
        // constructor never yields 0, so isOK() is false even when errorCode is 0.
        fErrorType = (justWarning == true) ? (short) 1 : (short) (-1);
    }

    /**
     * Returns the error code of the most-recently calculated value.
     * The code is 0 if no error occurred.
     * @return the error code.
     */
    public long getErrorCode() {
        return fErrorCode;
    }

    /**
     * Tests whether no error has occurred.
     * @return true if no error has occurred.
     */
    public boolean isOK() {
        // Only the type is tested, never fErrorCode. Exactly one of isOK, isError and isWarning is
        // true for any status.
        return fErrorType == 0;
    }

    /**
     * Tests whether an error has occurred.
     * @return true if an error has occurred.
     */
    public boolean isError() {
        return fErrorType < 0;
    }

    /**
     * Tests whether a warning has occurred.
     * @return true if a warning has occurred.
     */
    public boolean isWarning() {
        return fErrorType > 0;
    }    

    /**
     * Used to write a discrete data value.
     * @param i index.
     * @param dValue a discrete data datum.
     */
    public void setDiscreteDatum(int i, long dValue) {
        fDiscreteData[i] = dValue;
    }

    /**
     * Used to write a scale data value.
     * @param i index.
     * @param dValue a scale data datum.
     */
    public void setScaleDatum(int i, double dValue) {
        fScaleData[i] = dValue;
    }

    /**
     * Retrieves a discrete data value.
     * @param i index.
     * @return a discrete data value.
     */
    public long getDiscreteDatum(int i) {
        return fDiscreteData[i];
    }

    /**
     * Retrieves a scale data value.
     * @param i index.
     * @return a scale data value.
     */
    public double getScaleDatum(int i) {
        return fScaleData[i];
    }
}
