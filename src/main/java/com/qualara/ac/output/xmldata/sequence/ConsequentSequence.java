/*
 * Wraps the single sequence reference that forms the consequent side of a sequence rule.
 */
package com.qualara.ac.output.xmldata.sequence;

public class ConsequentSequence {

    private SequenceReference sequenceReference;

    public SequenceReference getSequenceReference() {
        return sequenceReference;
    }

    public void setSequenceReference(SequenceReference sequenceReference) {
        this.sequenceReference = sequenceReference;
    }
}
