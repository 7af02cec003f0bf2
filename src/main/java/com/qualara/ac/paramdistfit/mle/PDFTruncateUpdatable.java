package com.qualara.ac.paramdistfit.mle;

/**
 * An accumulator that takes the left truncation of the data: each truncation time, with the
 * weight of the records truncated at it, conditions their likelihood on surviving to it.
 */
public interface PDFTruncateUpdatable {

    void updateForTruncateField(double t, double freq);
}
