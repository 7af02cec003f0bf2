/*
 * Holds one semicolon-separated data line plus a totalN count, and splits the line into trimmed
 * tokens on request.
 */
package com.qualara.ac.output.xmldata.pmml.bayesnetmodel;

import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.StringTokenizer;

public class row {
    private Integer totalN;
    private String rowConent;

    public Integer getTotalN() {
        return totalN;
    }

    public void setTotalN(Integer totalN) {
        this.totalN = totalN;
    }

    public String getRowConent() {
        return rowConent;
    }

    /**
     * The value is taken from the element's text node via XPath text() and trimmed, so null input
     * throws NullPointerException.
     */
    @Path(xpath = "text()")
    public void setRowConent(String content) {
        this.rowConent = content.trim();
    }

    /**
     * This splits the same way as names.asStringArray: stored text "0.2; 0.8" yields ["0.2",
     * "0.8"]. totalN plays no part in the split.
     */
    public String[] asStringArray() {
        StringTokenizer tokenizer = new StringTokenizer(rowConent, ";");
        int count = tokenizer.countTokens();
        String[] ret = new String[count];
        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            ret[index++] = tokenizer.nextToken().trim();
        }

        return ret;
    }
}
