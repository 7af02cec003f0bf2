/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), which no public registry
 * serves. Written from what this program calls.
 */
package com.ibm.spss.textanalytics.scoring;

import java.util.ArrayList;
import java.util.List;

/**
 * One score record: the values of the score fields, as strings, in the order of
 * {@link ModelerScoreResult#getDataModel(SPSSScoringParameter)}.
 */
public class ModelerScoreRecord {
    private final ArrayList<String> fields;

    ModelerScoreRecord(List<String> fields) {
        this.fields = new ArrayList<String>(fields);
    }

    public ArrayList<String> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
