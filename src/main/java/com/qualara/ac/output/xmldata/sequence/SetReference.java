/*
 * Holds one set id by which a Sequence points at an itemset.
 */
package com.qualara.ac.output.xmldata.sequence;

public class SetReference {

    private String setId;

    public String getSetId() {
        return setId;
    }

    public void setSetId(String setId) {
        this.setId = setId;
    }

}
