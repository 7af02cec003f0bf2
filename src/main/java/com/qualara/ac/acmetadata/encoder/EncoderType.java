/*
 * Lists the encoder kinds. toString and fromString map each constant to and from its own name
 * text, so a name written by toString reads back as the same constant.
 */
package com.qualara.ac.acmetadata.encoder;

/**
 * Types of encoder classes.
 * 
 * 
 */
public enum EncoderType {
    Unknown, Continuous, Binning, Categorical, Rounding, List;

    /*
     * (non-Javadoc) @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        switch (this) {
        case Continuous:
            return "Continuous";
        case Binning:
            return "Binning";
        case Categorical:
            return "Categorical";
        case Rounding:
            return "Rounding";
        case List:
            return "List";
        case Unknown:
        default:
            return "Unknown";
        }
    }

    /**
     * Matching is exact and case-sensitive; any other string yields Unknown rather than an error,
     * and a null value throws NullPointerException because value.equals is called.
     */
    public static EncoderType fromString(String value) {
        EncoderType type = Unknown;

        if (value.equals("Continuous")) {
            type = Continuous;
        } else if (value.equals("Binning")) {
            type = Binning;
        } else if (value.equals("Categorical")) {
            type = Categorical;
        } else if (value.equals("Rounding")) {
            type = Rounding;
        } else if (value.equals("List")) {
            type = List;
        }

        return type;
    }
}
