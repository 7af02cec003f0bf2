/*
 * Bean for a PMML importance entry: a data-usage string and a boxed Double value, which stays null
 * until set.
 */
package com.qualara.ac.output.xmldata.pmml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Importance {
    private String dataUsage;
    private Double value;

    public String getDataUsage() {
        return dataUsage;
    }

    public void setDataUsage(String dataUsage) {
        this.dataUsage = dataUsage;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
