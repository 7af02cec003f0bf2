/*
 * Holds five independent double counters behind plain getters and setters. Nothing links or checks
 * them: each setter stores the value as given, negative or NaN included, and nothing keeps dropped
 * counts within the totals.
 */
package com.qualara.ac.acxml.variatedata;

/**
 * The case counts behind a chart or table of a StatXML: records read, records dropped (missing
 * or invalid values), records with a bad weight, and the frequency-weighted totals.
 */
public class XMLCounts {

    /**
     * All five counters start at 0.0, so a counter that is never set reads as zero rather than as
     * missing.
     */
    private double totalCount = 0.0;
    private double totalFreq = 0.0;
    private double droppedCount = 0.0;
    private double droppedFreq = 0.0;
    private double badWeightCount = 0.0;

    public double getTotalCount() {
        return totalCount;
    }

    /**
     * The counters are doubles, so fractional weighted values are stored without rounding.
     */
    public void setTotalCount(double totalCount) {
        this.totalCount = totalCount;
    }

    public double getTotalFreq() {
        return totalFreq;
    }

    public void setTotalFreq(double totalFreq) {
        this.totalFreq = totalFreq;
    }

    public double getDroppedCount() {
        return droppedCount;
    }

    public void setDroppedCount(double droppedCount) {
        this.droppedCount = droppedCount;
    }

    public double getDroppedFreq() {
        return droppedFreq;
    }

    public void setDroppedFreq(double droppedFreq) {
        this.droppedFreq = droppedFreq;
    }

    public double getBadWeightCount() {
        return badWeightCount;
    }

    public void setBadWeightCount(double badWeightCount) {
        this.badWeightCount = badWeightCount;
    }

    /**
     * The text lists all five fields in declaration order.
     */
    @Override
    public String toString() {
        return "XMLCounts [totalCount=" + totalCount + ", totalFreq=" + totalFreq + ", droppedCount=" + droppedCount
                + ", droppedFreq=" + droppedFreq + ", badWeightCount=" + badWeightCount + "]";
    }
}
