package com.qualara.ac.paramdistfit.base;

/**
 * Constants of the distribution fitting.
 */
public class PDFConstants {

    /** ln(2 pi) / 2, the constant of the normal log density. */
    public static final double halfLn2Pi = 0.5 * Math.log(2 * Math.PI);
}
