/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), see
 * datadisplay.DataDisplayAPI.
 */
package com.ibm.spss.textanalytics;

/**
 * A concept found in a document: the term, its type and how often it occurs there.
 */
public class TermInfo {
    private final String term;
    private final String type;
    private final int count;

    public TermInfo(String term, String type, int count) {
        this.term = term;
        this.type = type;
        this.count = count;
    }

    public String getTerm() {
        return term;
    }

    public String getType() {
        return type;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return term + "<" + type + ">x" + count;
    }
}
