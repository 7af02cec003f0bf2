/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), which no public registry
 * serves. Written from what this program calls.
 */
package com.ibm.spss.textanalytics.scoring;

/**
 * One field of the score records: its name and storage.
 */
public class ModelerScoreField {

    /**
     * Storage of a score field's values (the values themselves travel as strings).
     */
    public enum Storage {
        STRING, INT, BOOL
    }

    private final String name;
    private final Storage storage;

    ModelerScoreField(String name, Storage storage) {
        this.name = name;
        this.storage = storage;
    }

    public String getName() {
        return name;
    }

    public Storage getStorage() {
        return storage;
    }

    @Override
    public String toString() {
        return name + ":" + storage;
    }
}
