/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), see
 * datadisplay.DataDisplayAPI.
 */
package com.ibm.spss.textanalytics;

/**
 * A text link found in a document: two concepts of one sentence, in the order they occur, with
 * their types.
 */
public class TLAInfo {
    private final String term1;
    private final String type1;
    private final String term2;
    private final String type2;

    public TLAInfo(String term1, String type1, String term2, String type2) {
        this.term1 = term1;
        this.type1 = type1;
        this.term2 = term2;
        this.type2 = type2;
    }

    public String getTerm1() {
        return term1;
    }

    public String getType1() {
        return type1;
    }

    public String getTerm2() {
        return term2;
    }

    public String getType2() {
        return type2;
    }

    @Override
    public String toString() {
        return term1 + "<" + type1 + "> + " + term2 + "<" + type2 + ">";
    }
}
