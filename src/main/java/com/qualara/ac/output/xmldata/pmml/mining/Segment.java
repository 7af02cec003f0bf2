/*
 * Holds the id string of a PMML mining segment, null until set.
 */
package com.qualara.ac.output.xmldata.pmml.mining;

import com.qualara.ac.output.xmldata.copyright.Copyright;

@Copyright
public class Segment {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
