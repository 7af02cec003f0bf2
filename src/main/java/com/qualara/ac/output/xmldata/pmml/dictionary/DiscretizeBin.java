/*
 * One bin of a Discretize: the bin value a derived field takes and the source interval it covers;
 * BinValue matches binValue with equals.
 */
package com.qualara.ac.output.xmldata.pmml.dictionary;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class DiscretizeBin {
    private String binValue;
    private Interval interval;

    public String getBinValue() {
        return binValue;
    }

    public void setBinValue(String binValue) {
        this.binValue = binValue;
    }

    public Interval getInterval() {
        return interval;
    }

    public void setInterval(Interval interval) {
        this.interval = interval;
    }
}
