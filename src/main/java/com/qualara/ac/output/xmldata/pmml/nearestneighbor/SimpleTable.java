/*
 * Holds only the name string of a nearest-neighbor simple table, null until set.
 */
package com.qualara.ac.output.xmldata.pmml.nearestneighbor;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class SimpleTable {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
