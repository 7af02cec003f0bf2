/*
 * Holds the id of a sequence, used by antecedent and consequent wrappers to point at a Sequence.
 */
package com.qualara.ac.output.xmldata.sequence;

public class SequenceReference {

    private String seqId;


    public String getSeqId() {
        return seqId;
    }

    public void setSeqId(String seqId) {
        this.seqId = seqId;
    }
}
