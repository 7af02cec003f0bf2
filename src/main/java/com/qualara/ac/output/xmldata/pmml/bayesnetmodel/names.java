/*
 * Holds one semicolon-separated list of labels as trimmed text and splits it into an array on
 * request.
 */
package com.qualara.ac.output.xmldata.pmml.bayesnetmodel;

import com.qualara.ac.output.xmlhelper.annotation.Path;

import java.util.StringTokenizer;

public class names {
    private String namesConent;

    public String getNameConent() {
        return namesConent;
    }

    /**
     * XPath text() names the element's text node; a null argument throws NullPointerException at
     * trim().
     */
    @Path(xpath = "text()")
    public void setNameConent(String content) {
        this.namesConent = content.trim();
    }

    /**
     * The tokens are counted first so the array is sized exactly. StringTokenizer skips empty
     * tokens, so "a;;b" gives two entries, while "a; ;b" gives three with "" in the middle after
     * trimming. Calling this before the setter throws NullPointerException.
     */
    public String[] asStringArray() {
        StringTokenizer tokenizer = new StringTokenizer(namesConent, ";");
        int count = tokenizer.countTokens();
        String[] ret = new String[count];
        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            ret[index++] = tokenizer.nextToken().trim();
        }

        return ret;
    }

}
