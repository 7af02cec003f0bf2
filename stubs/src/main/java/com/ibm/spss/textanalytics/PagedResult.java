/*
 * Stand-in for the text-analytics engine (com.ibm.spss.textanalytics), see
 * datadisplay.DataDisplayAPI.
 */
package com.ibm.spss.textanalytics;

import java.util.List;

/**
 * One page of a longer list of results: the items from the offset on, and how many results
 * there are in all.
 */
public class PagedResult<T> {
    private final List<T> items;
    private final int offset;
    private final int total;

    public PagedResult(List<T> items, int offset, int total) {
        this.items = items;
        this.offset = offset;
        this.total = total;
    }

    public List<T> getItems() {
        return items;
    }

    public int getOffset() {
        return offset;
    }

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        return "PagedResult [offset=" + offset + ", total=" + total + ", items=" + items + "]";
    }
}
