/*
 * Passes numeric values through as doubles instead of assigning codes: encode and encodeConst both
 * return the double form of a valid value, or the missing marker otherwise. An optional
 * BinningEncoder describes bins over the value range, and nBins gives the bin count when no
 * binning encoder is set. Operations that depend on codes, namely decode, setTrueValue,
 * getTrueValue and setMaxNumOfCategories, throw UnsupportedOperationException. Serialization
 * writes the superclass state first, then nBins, the replacement value and the binning encoder.
 */
package com.qualara.ac.acmetadata.encoder;

import com.qualara.ac.acbase.collections.ACUtils;
import com.qualara.ac.acbase.serialization.ACSerializationUtils;
import com.qualara.datarecord.DataVal;
import com.qualara.math.MissingValue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Continuous variable encoder.
 * 
 */
public class ContinuousEncoder extends AbstractEncoder implements Encoder, Cloneable {
    private static final long serialVersionUID = -4019438256874928812L;

    /**
     * Used by getNumOfCategories only when binEncoder is null.
     */
    protected int nBins = 1;
    protected DataVal missValReplacement;
    /**
     * Null unless it is set by a binning constructor or by setBinningEncoder.
     */
    protected BinningEncoder binEncoder; // optional

    /**
     * Creates an instance of Continuous encoder.
     */
    public ContinuousEncoder() {
        super();
    }

    /**
     * Creates an instance of Continuous encoder with bins on the given range.
     * 
     * @param vMin
     *            min data value
     * @param vMax
     *            max data value
     * @param nBins
     *            number of bins
     */
    public ContinuousEncoder(double vMin, double vMax, int nBins) {
        super();

        this.nBins = nBins;
        this.binEncoder = new BinningEncoder(vMin, vMax, nBins);
    }

    /**
     * Creates an instance of Continuous encoder. generates bins by using the
     * given cut-points.
     * 
     * @param cutPoints
     *            array of cut-points
     */
    public ContinuousEncoder(double[] cutPoints) {
        super();

        // n cut points split the line into n+1 bins; for example, {2.0, 5.0} gives 3.
        this.nBins = cutPoints.length + 1;
        this.binEncoder = new BinningEncoder(cutPoints);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getEncoderType()
     */
    @Override
    public EncoderType getEncoderType() {
        return EncoderType.Continuous;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getNumOfCategories()
     */
    @Override
    public int getNumOfCategories() {
        // The binning encoder's count takes precedence, and nBins is the fallback.
        // setBinningEncoder does not update nBins, so the two can differ.
        int result = nBins;
        if (binEncoder != null) {
            result = binEncoder.getNumOfCategories();
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#setMaxNumOfCategories(int)
     */
    @Override
    public void setMaxNumOfCategories(int nMax) {
        // There is no category cap for continuous values, so any call throws.
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#encode(com.qualara.datarecord.DataVal)
     */
    @Override
    public double encode(DataVal val) {
        // Encoding learns nothing, so it is identical to encodeConst.
        return encodeConst(val);
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#encodeConst(com.qualara.datarecord.DataVal)
     */
    @Override
    public double encodeConst(DataVal val) {
        double result = MissingValue.getMissing();

        // Only values that pass isValidValue are converted through ACUtils.doubleValue.
        if (isValidValue(val)) {
            result = ACUtils.doubleValue(val);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#decode(int)
     */
    @Override
    public DataVal decode(int code) {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getMissingValueReplacement()
     */
    @Override
    public DataVal getMissingValueReplacement() {
        return this.missValReplacement;
    }

    /*
     * (non-Javadoc)
     * @see com.qualara.ac.acmetadata.encoder.Encoder#setMissingValueReplacement(com.qualara.datarecord.DataVal)
     */
    @Override
    public void setMissingValueReplacement(DataVal mvr) {
        this.missValReplacement = mvr;
    }

    public void setBinningEncoder(BinningEncoder binEncoder) {
        // Replaces the bins without touching nBins.
        this.binEncoder = binEncoder;
    }

    public BinningEncoder getBinningEncoder() {
        return binEncoder;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#setTrueValue(com.qualara.datarecord.DataVal)
     */
    @Override
    public boolean setTrueValue(DataVal value) {
        throw new UnsupportedOperationException();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.qualara.ac.acmetadata.encoder.Encoder#getTrueValue()
     */
    @Override
    public DataVal getTrueValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeObject(DataOutput dataOutput) throws IOException {
        super.writeObject(dataOutput);

        dataOutput.writeInt(this.nBins);
        ACSerializationUtils.writeDataVal(this.missValReplacement, dataOutput);
        // The binning encoder is written last with its class token, and readObject reads it back
        // in the same position.
        ACSerializationUtils.writeObject(BinningEncoder.class, this.binEncoder, dataOutput);

    }

    @Override
    public Object readObject(DataInput dataInput) throws IOException {
        super.readObject(dataInput);

        nBins = dataInput.readInt();
        missValReplacement = ACSerializationUtils.readDataVal(dataInput);
        binEncoder = ACSerializationUtils.readObject(BinningEncoder.class, dataInput);

        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        ContinuousEncoder result = (ContinuousEncoder) super.clone();

        // The binning encoder is cloned so the copy's bins are independent, while a null binning
        // encoder stays null; missValReplacement is shared.
        result.binEncoder = binEncoder != null ? (BinningEncoder) (binEncoder.clone()) : null;

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return new StringBuilder("ContinuousEncoder {encoderType=").append(getEncoderType()).
        append(", nBins=").append(nBins).
        append(", missValReplacement=").append(missValReplacement).
        append(", binEncoder=").append(binEncoder).
        append(", ").append(super.toString()).append("}").toString();
    }

}
