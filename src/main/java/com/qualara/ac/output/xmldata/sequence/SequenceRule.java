/*
 * Describes one sequence rule: confidence, id, set count, occurrence and support, plus the
 * antecedent and consequent sequences, a delimiter and a Time value. The antecedent and consequent
 * each wrap a SequenceReference whose seqId names a Sequence in the model's sequence list. Every
 * value is a plain field filled and read through accessors, with no range checks or cross-checks
 * between them.
 */
package com.qualara.ac.output.xmldata.sequence;

public class SequenceRule {

    /**
     * Confidence and support are Doubles stored as given, and nothing here limits them to a range
     * such as 0 to 1.
     */
    private Double confidence;
    private String id;
    /**
     * Independent of the numberOfSets held by the referenced Sequence objects; nothing here
     * compares them.
     */
    private Integer numberOfSets;
    private Integer occurrence;
    private Double support;
    private AntecedentSequence antecedentSequence;
    /**
     * This is a Delimiter object of its own, separate from the ones held by the referenced
     * sequences.
     */
    private Delimiter delimiter;
    private ConsequentSequence consequentSequence;
    private Time time;

    public Double getConfidence() {
        return confidence;
    }

    public void setConfidence(Double confidence) {
        this.confidence = confidence;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getNumberOfSets() {
        return numberOfSets;
    }

    public void setNumberOfSets(Integer numberOfSets) {
        this.numberOfSets = numberOfSets;
    }

    public Integer getOccurrence() {
        return occurrence;
    }

    public void setOccurrence(Integer occurrence) {
        this.occurrence = occurrence;
    }

    public Double getSupport() {
        return support;
    }

    public void setSupport(Double support) {
        this.support = support;
    }

    public AntecedentSequence getAntecedentSequence() {
        return antecedentSequence;
    }

    public void setAntecedentSequence(AntecedentSequence antecedentSequence) {
        this.antecedentSequence = antecedentSequence;
    }

    public Delimiter getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(Delimiter delimiter) {
        this.delimiter = delimiter;
    }

    public ConsequentSequence getConsequentSequence() {
        return consequentSequence;
    }

    public void setConsequentSequence(ConsequentSequence consequentSequence) {
        this.consequentSequence = consequentSequence;
    }

    public Time getTime() {
        return time;
    }

    public void setTime(Time time) {
        this.time = time;
    }
}
