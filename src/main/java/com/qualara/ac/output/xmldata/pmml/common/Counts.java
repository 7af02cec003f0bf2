/*
 * Bean for a PMML field's total, missing and invalid frequencies; being primitive doubles, each
 * reads 0.0 until set and is never null, so an unset count looks the same as a zero count.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Counts {
    private double totalFreq;
    private double missingFreq;
    private double invalidFreq;

    public double getTotalFreq() {
        return totalFreq;
    }

    public void setTotalFreq(double totalFreq) {
        this.totalFreq = totalFreq;
    }

    public double getMissingFreq() {
        return missingFreq;
    }

    public void setMissingFreq(double missingFreq) {
        this.missingFreq = missingFreq;
    }

    public double getInvalidFreq() {
        return invalidFreq;
    }

    public void setInvalidFreq(double invalidFreq) {
        this.invalidFreq = invalidFreq;
    }
}
