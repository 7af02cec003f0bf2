/*
 * Carries the autoregressive coefficients and the location count to reducers. writeObject emits
 * the coefficient array, then the count, the order in which FitModelCheckGoodnessReduceResult.init
 * reads them.
 */
package com.qualara.ac.stp.mr.fitmodelcheckgoodness;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.acbase.ACSerializationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FitModelCheckRedShareData implements ACSerializable {

    private static final long serialVersionUID = 1577891358381476884L;
    
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }


    /** Coefficients. */
    private double[] alphaArray = null;
    
    /**
     * Stays 0 unless setLocationSize or readObject sets it; the one-argument constructor leaves it
     * unset.
     */
    private int locationSize = 0;

    /**
     * Default constructor
     */
    public FitModelCheckRedShareData() {
        // nothing to do
    }

    /**
     * Constructs a FitModelCheckRedShareData object
     * 
     * @param alphaArr Coefficients
     */
    public FitModelCheckRedShareData(double[] alphaArr) {
        // Stores the array as given, without copying.
        this.alphaArray = alphaArr;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acbase.ACSerializable#writeObject(java.io.DataOutput)
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        ACSerializationUtils.writeDoubleArray(alphaArray, dataOutput);
        dataOutput.writeInt(locationSize);
    }

    /**
     * Reads in the same order writeObject writes: coefficient array, then location count.
     */
    public Object readObject(DataInput dataInput) throws IOException {
        alphaArray = ACSerializationUtils.readDoubleArray(dataInput);
        locationSize = dataInput.readInt();
        return this;
    }

    /**
     * @return {@code alphaArray}
     */
    public double[] getAlphaArray() {
        return this.alphaArray;
    }

    /**
     * @param alphaArray
     */
    public void setAlphaArray(double[] alphaArray) {
        this.alphaArray = alphaArray;
    }

    /**
     * @return {@code locationSize}
     */
    public int getLocationSize() {
        return this.locationSize;
    }

    /**
     * @param locationSize
     */
    public void setLocationSize(int locationSize) {
        this.locationSize = locationSize;
    }
}
