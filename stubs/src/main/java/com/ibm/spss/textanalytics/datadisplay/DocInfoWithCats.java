/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), see DataDisplayAPI.
 */
package com.ibm.spss.textanalytics.datadisplay;

import java.util.List;

/**
 * A document of a collection: its id, the categories it falls into and the flag it is marked
 * with (null when none).
 */
public class DocInfoWithCats {
    private final long docId;
    private final List<String> categories;
    private final String flag;

    public DocInfoWithCats(long docId, List<String> categories, String flag) {
        this.docId = docId;
        this.categories = categories;
        this.flag = flag;
    }

    public long getDocId() {
        return docId;
    }

    public List<String> getCategories() {
        return categories;
    }

    public String getFlag() {
        return flag;
    }

    @Override
    public String toString() {
        return docId + (flag == null ? "" : "(" + flag + ")") + categories;
    }
}
