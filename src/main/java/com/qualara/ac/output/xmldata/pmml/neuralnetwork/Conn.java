package com.qualara.ac.output.xmldata.pmml.neuralnetwork;

/**
 * Class to hold a single connection between neurons in the Neural network
 */
public class Conn {

    /**
     * Both MAX_VALUE defaults survive a null, empty or unparsable setter argument, so they mark a
     * weight or source id that was never read.
     */
    private double mWeight = Double.MAX_VALUE;
    private int mFromId   = Integer.MAX_VALUE;

    public Conn() {
    }

    public void setWeight(String weight) {
        // don't add a param we cannot parse
        if ( weight != null && weight.length() > 0 ) {
            try {
                mWeight = Double.parseDouble(weight);
            } catch ( NumberFormatException e ) {}
        }
    }

    public void setFrom(String fromId) {
        // don't add a param we cannot parse
        if ( fromId != null && fromId.length() > 0 ) {
            try {
                mFromId = Integer.parseInt(fromId);
            } catch ( NumberFormatException e ) {}
        }
    }

    public double getConWeight() {
        return mWeight;
    }
    public int getFromId() {
        return mFromId;
    }
}
