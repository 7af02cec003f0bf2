/*
 * Pairs a delimiter string with a gap string, both stored and returned as given. Sequence and
 * SequenceRule each hold one of these.
 */
package com.qualara.ac.output.xmldata.sequence;

public class Delimiter {

    private String delimiter;
    private String gap;


    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getGap() {
        return gap;
    }

    public void setGap(String gap) {
        this.gap = gap;
    }
}
