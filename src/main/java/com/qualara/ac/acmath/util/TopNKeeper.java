package com.qualara.ac.acmath.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the first n of the values offered, in the order of a comparator (the values that compare
 * lowest come first, so a comparator putting larger values first keeps the n largest). Values
 * that compare equal keep the order in which they were offered.
 *
 * @param <T> type of the values
 */
public class TopNKeeper<T> {

    /** maximum number of values kept */
    private final int n;
    private final Comparator<T> comparator;
    /** the kept values, in comparator order */
    private final List<T> values;

    /**
     * Creates a keeper of at most n values (n below 0 keeps none) ordered by comparator.
     */
    public TopNKeeper(int n, Comparator<T> comparator) {
        this.n = Math.max(0, n);
        this.comparator = comparator;
        this.values = new ArrayList<T>(Math.min(this.n, 1024) + 1);
    }

    /**
     * Offers value: it is kept if fewer than n values are kept or it comes before the last one
     * kept (which is then dropped).
     */
    public void update(T value) {
        if (n == 0) {
            return;
        }
        int size = values.size();
        if (size == n && comparator.compare(value, values.get(size - 1)) >= 0) {
            return;
        }
        // insert after every kept value that does not come after it
        int lo = 0;
        int hi = size;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (comparator.compare(values.get(mid), value) <= 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        values.add(lo, value);
        if (values.size() > n) {
            values.remove(values.size() - 1);
        }
    }

    /**
     * @return the kept values in comparator order (a new list)
     */
    public List<T> getAll() {
        return new ArrayList<T>(values);
    }

    /** @return the number of values kept */
    public int size() {
        return values.size();
    }
}
