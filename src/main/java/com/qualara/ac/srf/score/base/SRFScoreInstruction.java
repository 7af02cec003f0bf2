package com.qualara.ac.srf.score.base;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Tells one mapper which contiguous run of segments to score, from startSegmentIndex up to
 * startSegmentIndex + nSegments - 1.
 */
public class SRFScoreInstruction implements ACSerializable{

	private static final long serialVersionUID = 1L;

    public String  copyright() {
        return "Copyright Sample Vendor 2011";
    }

    /**
     * SRFScoreInstruction defines the instruction associated with each mapper.
     * The instruction specifies which segments or trees are scheduled for this mapper to work on. 
     */
	
    // starting segment index
    private int startSegmentIndex;
    // number of segments
    private int nSegments;

    /**
     * A start index of -1 with zero segments marks an instruction with no work assigned until
     * readObject fills it in.
     */
    public SRFScoreInstruction() {
        this.startSegmentIndex = -1;
        this.nSegments = 0;        
    }
    
    /**
     * constructor of SRFScoreInstruction
     * 
     * @param startSegmentIndex starting segment index
     * @param nSegment number of segments
     */
    public SRFScoreInstruction (int startSegmentIndex, int nSegment) {
        this.startSegmentIndex = startSegmentIndex;
        this.nSegments = nSegment;
    }
    
    /**
     * write itself to dataOutput
     * 
     * @param dataOutput
     */
    public void writeObject(DataOutput dataOutput) throws IOException {
        // The wire form is two ints, start index first; readObject must read them in the same
        // order.
        dataOutput.writeInt(startSegmentIndex);
        dataOutput.writeInt(nSegments);        
    }

    /**
     * read from dataInput, set fields with value
     * 
     * @param dataInput
     */
    public Object readObject(DataInput dataInput) throws IOException {
        startSegmentIndex = dataInput.readInt();
        nSegments = dataInput.readInt();
        // Returns this so the caller can use the filled-in instance directly.
        return this;        
    }

    public String toString() {
        return "ScoreInstruction " + 
              "[startSegmentIndex=" + startSegmentIndex + 
              ", nSegments=" + nSegments + "]";
    }

    public int getStartSegmentIndex() {
        return startSegmentIndex;
    }

    public void setStartSegmentIndex(int startSegmentIndex) {
        this.startSegmentIndex = startSegmentIndex;
    }

    public int getnSegments() {
        return nSegments;
    }

    public void setnSegments(int nSegments) {
        this.nSegments = nSegments;
    }   
}
