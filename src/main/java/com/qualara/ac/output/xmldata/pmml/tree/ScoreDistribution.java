/*
 * A plain bean pairing a string value with its record count and confidence. Both numbers are boxed
 * Double, so either may be null when unset rather than 0, and no method checks or relates the
 * three fields.
 */
package com.qualara.ac.output.xmldata.pmml.tree;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class ScoreDistribution {
    private String value;
    private Double recordCount;
    private Double confidence;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Double getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(Double recordCount) {
        this.recordCount = recordCount;
    }

    public Double getConfidence() {
        return confidence;
    }

    public void setConfidence(Double confidence) {
        this.confidence = confidence;
    }
}
