package com.qualara.ac.ppm.mr.estimatecovariance;

import com.qualara.ac.acbase.serialization.ACSerializable;
import com.qualara.ac.ppm.base.PPMTimeBlocks;
import com.qualara.ac.ppm.mr.fitarmodel.AutoRegresiveShareData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Bundles the autoregressive shared data with the time blocks. Both are written and read in that
 * order.
 */
public class EstimateCovMapShareData implements ACSerializable {

    private static final long serialVersionUID = 1577891358561476884L;

    /** The result of {@code AutoRegresiveShareData}. */
    private AutoRegresiveShareData autoRegresiveShareData;

    /** The time blocks. */
    private PPMTimeBlocks timeBlocks;
    

    /**
     * Default constructor
     */
    public EstimateCovMapShareData() {
        // nothing to do
    }

    /**
     * Constructs a EstimateCovMapShareData object
     * 
     * @param autoRegresiveShareData The result of {@code AutoRegresiveShareData}
     * @param timeBlocks The time blocks
     */
    public EstimateCovMapShareData(AutoRegresiveShareData autoRegresiveShareData, PPMTimeBlocks timeBlocks) {
        this.autoRegresiveShareData = autoRegresiveShareData;
        this.timeBlocks = timeBlocks;
        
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
    public PPMTimeBlocks getTimeBlocks() {
        return this.timeBlocks;
    }

    /**
     * @param timeBlocks
     */
    public void setTimeBlocks(PPMTimeBlocks timeBlocks) {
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
        autoRegresiveShareData = new AutoRegresiveShareData();
        autoRegresiveShareData.readObject(dataInput);
        timeBlocks = new PPMTimeBlocks();
        timeBlocks.readObject(dataInput);
        return this;
    }
}
