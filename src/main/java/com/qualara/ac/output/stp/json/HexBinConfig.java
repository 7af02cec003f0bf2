package com.qualara.ac.output.stp.json;

import com.qualara.ac.output.acstem.container.Bin;

import java.util.List;

/**
 * The hexagonal bins a map is drawn with: the bin width on each axis and the bins, ordered by
 * their ids.
 */
public class HexBinConfig {

    /**
     * The binning of one axis.
     */
    public static class BinConfig {
        private final double binWidth;

        public BinConfig(double binWidth) {
            this.binWidth = binWidth;
        }

        public double getBinWidth() {
            return binWidth;
        }
    }

    private final BinConfig binConfigX;
    private final BinConfig binConfigY;
    private final List<Bin> bins;

    public HexBinConfig(BinConfig binConfigX, BinConfig binConfigY, List<Bin> bins) {
        this.binConfigX = binConfigX;
        this.binConfigY = binConfigY;
        this.bins = bins;
    }

    public BinConfig getBinConfigX() {
        return binConfigX;
    }

    public BinConfig getBinConfigY() {
        return binConfigY;
    }

    public List<Bin> getBins() {
        return bins;
    }

    /**
     * The bin with these ids, or null.
     */
    public Bin getBin(long xID, long yID) {
        for (Bin bin : bins) {
            if (bin.getXID() == xID && bin.getYID() == yID)
                return bin;
        }
        return null;
    }
}
