/*
 * Describes one sequence in a sequence model: its id, a set count, the ordered references to its
 * itemsets and a delimiter. All values are plain fields with no checks between them.
 */
package com.qualara.ac.output.xmldata.sequence;

import java.util.List;

public class Sequence {

    private String id;
    /**
     * Stored separately from setReferenceList, so nothing here keeps it equal to the list's size.
     */
    private Integer numberOfSets;
    /**
     * Each SetReference carries only a set id; turning that id into an Itemset is left to code
     * outside this class.
     */
    private List<SetReference> setReferenceList;
    private Delimiter delimiter;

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

    public List<SetReference> getSetReferenceList() {
        return setReferenceList;
    }

    public void setSetReferenceList(List<SetReference> setReferenceList) {
        this.setReferenceList = setReferenceList;
    }

    public Delimiter getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(Delimiter delimiter) {
        this.delimiter = delimiter;
    }
}
