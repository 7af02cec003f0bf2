/*
 * Holds the univariate statistics of one field: numeric info, counts, and discrete or continuous
 * statistics, each kept exactly as set. Except for the weighted flag, every member is a plain
 * field with a getter and setter.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class UnivariateStats {

    private NumericInfo numbericInfo;
    private String field;
    private boolean weighted = false;
    private Counts counts;
    private DiscrStats discrStats;
    private ContStats contStats;

    public boolean isWeighted() {
        return weighted;
    }

    /**
     * Only the exact string "1" changes the flag, to true. Any other value, null included, leaves
     * the current value, which starts as false.
     */
    public void setWeighted(String weighted) {
        if ("1".equals(weighted)) {
            this.weighted = true;
        }
    }

    public DiscrStats getDiscrStats() {
        return discrStats;
    }

    public void setDiscrStats(DiscrStats discrStats) {
        this.discrStats = discrStats;
    }

    public ContStats getContStats() {
        return contStats;
    }

    public void setContStats(ContStats contStats) {
        this.contStats = contStats;
    }

    public NumericInfo getNumbericInfo() {
        return numbericInfo;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public void setNumbericInfo(NumericInfo numbericInfo) {
        this.numbericInfo = numbericInfo;
    }

    public Counts getCounts() {
        return counts;
    }

    public void setCounts(Counts counts) {
        this.counts = counts;
    }

}
