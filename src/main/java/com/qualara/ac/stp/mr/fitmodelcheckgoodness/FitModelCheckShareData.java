package com.qualara.ac.stp.mr.fitmodelcheckgoodness;

import com.qualara.ac.acbase.ACSerializable;
import com.qualara.ac.stp.base.STTimeBlocks;
import com.qualara.ac.stp.mr.fitautoregressive.AutoRegresiveShareData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Bundles the autoregressive shared data with the time blocks. Both are written and read in that
 * order.
 */
public class FitModelCheckShareData implements ACSerializable {

    private static final long serialVersionUID = 1577891358561476884L;

    /** The result of {@code AutoRegresiveShareData}. */
    private AutoRegresiveShareData autoRegresiveShareData;

    /** The time blocks. */
    private STTimeBlocks timeBlocks;
    
    public String copyright() {
        return "Copyright Example Vendor 2011";
    }

    /**
     * Default constructor
     */
    public FitModelCheckShareData() {
        // nothing to do
    }

    /**
     * Constructs a FitModelCheckShareData object
     * 
     * @param autoRegresiveShareData The result of {@code AutoRegresiveShareData}
     * @param timeBlocks The time blocks
     */
    public FitModelCheckShareData(AutoRegresiveShareData autoRegresiveShareData, STTimeBlocks timeBlocks) {
        this.autoRegresiveShareData = autoRegresiveShareData;
        this.timeBlocks = timeBlocks;
        
    }

    /**
     * The autoregressive shared data readObject reads into.
     */
    protected AutoRegresiveShareData newAutoRegresiveShareData() {
        return new AutoRegresiveShareData();
    }

    /**
     * @return {@code autoRegresiveShareData}
     */
    public AutoRegresiveShareData getAutoRegresiveShareData() {
        return this.autoRegresiveShareData;
    }

    /**
     * @return {@code timeBlocks}
     */
    public STTimeBlocks getTimeBlocks() {
        return this.timeBlocks;
    }

    /**
     * @param timeBlocks
     */
    public void setTimeBlocks(STTimeBlocks timeBlocks) {
        this.timeBlocks = timeBlocks;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acbase.ACSerializable#writeObject(java.io.DataOutput)
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        // Both fields must be set. The default constructor leaves them null, and
        // autoRegresiveShareData has no setter, so only the two-argument constructor or readObject
        // fills it.
        autoRegresiveShareData.writeObject(dataOutput);
        timeBlocks.writeObject(dataOutput);
    }

    public Object readObject(DataInput dataInput) throws IOException {
        // Fresh instances are created before reading, so earlier field values are replaced rather
        // than updated.
        autoRegresiveShareData = newAutoRegresiveShareData();
        autoRegresiveShareData.readObject(dataInput);
        timeBlocks = new STTimeBlocks();
        timeBlocks.readObject(dataInput);
        return this;
    }
}
