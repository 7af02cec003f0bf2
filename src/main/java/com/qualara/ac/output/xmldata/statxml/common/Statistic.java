/*
 * A named Double. AbstractVariateData.setStatisticList copies each Statistic into a name-to-value
 * map, where a later duplicate name replaces the earlier entry.
 */
package com.qualara.ac.output.xmldata.statxml.common;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Statistic {
    private String name;
    private Double value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
