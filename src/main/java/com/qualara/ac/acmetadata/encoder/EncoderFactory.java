/*
 * Gathers static creators that forward to the constructors of the encoder classes, plus
 * newEncoder, which chooses a default-constructed encoder from an EncoderType value. Encoders made
 * this way start empty and need their values, bins or sub-encoder configured before use.
 */
package com.qualara.ac.acmetadata.encoder;

import com.qualara.datarecord.DataVal;

import java.util.List;

/**
 * Factory for Encoders.
 * 
 */
public class EncoderFactory {
    
    public static CategoricalEncoder newCatEncoder() {
        return new CategoricalEncoder();
    }

    public static CategoricalEncoder newCatEncoder(List<DataVal> theValues) {
        return new CategoricalEncoder(theValues);
    }

    public static CategoricalEncoder newCatEncoder(int numCats) {
        return new CategoricalEncoder(numCats);
    }

    public static ContinuousEncoder newContEncoder() {
        return new ContinuousEncoder();
    }

    public static ContinuousEncoder newContEncoder(double vMin, double vMax, int nBins) {
        return new ContinuousEncoder(vMin, vMax, nBins);
    }

    public static ContinuousEncoder newContEncoder(double[] cutPoints) {
        return new ContinuousEncoder(cutPoints);
    }

    public static BinningEncoder newBinningEncoder() {
        return new BinningEncoder();
    }

    public static BinningEncoder newBinningEncoder(double[] cutpoints) {
        return new BinningEncoder(cutpoints);
    }

    public static BinningEncoder newBinningEncoder(double vMin, double vMax, int nBins) {
        return new BinningEncoder(vMin, vMax, nBins);
    }

    public static RoundEncoder newRoundEncoder() {
        return new RoundEncoder();
    }

    public static RoundEncoder newRoundEncoder(RoundingOption roundOpt) {
        return new RoundEncoder(roundOpt);
    }

    public static UnknownEncoder newUnknownEncoder() {
        return new UnknownEncoder();
    }

    /**
     * Forwards the sub-encoder, element count and depth unchanged to ListEncoder.
     */
    public static ListEncoder newListEncoders(Encoder subEncoder, int eleCount, int depth) {
        return new ListEncoder(subEncoder, eleCount, depth);
    }

    /**
     * Creates a new Encoder instance for specified type of encoder.
     * 
     * @param type
     *            specified type of encoder
     * @return new Encoder instance
     */
    public static Encoder newEncoder(EncoderType type) {
        // Each case uses the no-argument variant, so List gets a null sub-encoder with count and
        // depth 0. Unknown and any unmatched constant fall through to an UnknownEncoder, and a
        // null type throws NullPointerException at the switch.
        Encoder result = null;

        switch (type) {
        case Continuous:
            result = newContEncoder();
            break;

        case Binning:
            result = newBinningEncoder();
            break;

        case Categorical:
            result = newCatEncoder();
            break;

        case Rounding:
            result = newRoundEncoder();
            break;

        case List:
            result = newListEncoders(null, 0, 0);
            break;

        case Unknown:
        default:
            result = newUnknownEncoder();
            break;
        }

        return result;
    }

}
