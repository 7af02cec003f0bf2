package com.qualara.ac.acbase.efbining;

import com.qualara.ac.acbase.tuple.Tuple2;

/**
 * An ordered list of scalar bins (ScaBin): bins are sorted by value and do not overlap, so the
 * list is a compressed histogram of a continuous variable. Values are added one at a time on the
 * map side (update); on the reduce side sorted bins of several lists are appended (pushBack) and
 * neighbours that overlap or lie close together are merged (handleOverlapAndGap). compress keeps
 * the list short by merging neighbouring bins into bins of about equal weight.
 */
public interface ScaBinList extends Iterable<ScaBin> {

    /**
     * The kinds of list a ScaBinListFactory can make.
     */
    enum ScaBinListType {
        /** Bins held in memory in an array list. */
        ARRAYLIST
    }

    /**
     * Adds a weighted value: the bin containing it takes it, otherwise a new single-value bin is
     * inserted at its place in the order.
     */
    void update(double value, double weight);

    int size();

    ScaBin get(int index);

    /**
     * Appends a bin at the end; bins must be appended in ascending order of their lower bound.
     */
    void pushBack(ScaBin bin);

    /**
     * Removes and returns the first bin.
     */
    ScaBin pop();

    /**
     * Merges the last bin into the one before it when they overlap, or when both together span no
     * more than mergeThreshold.
     */
    void handleOverlapAndGap(double mergeThreshold);

    /**
     * Reduces the list to exactly min(size, maxNumOfBins) bins. The first and last
     * compressRangeThreshold fraction of the bins are the tails of the distribution and are kept
     * apart; the bins in between are merged into runs of about equal weight.
     */
    void compress(int maxNumOfBins, double compressRangeThreshold);

    /**
     * The value range without the tails: the lower bound of the bin at index
     * (int) (size * compressRangeThreshold) and the upper bound of the bin as far from the end.
     * With excludeZero, single-value bins at exactly 0 are left out first. An empty list gives
     * (+infinity, -infinity), so it widens no range it is merged into.
     */
    Tuple2<Double, Double> getCompressRange(double compressRangeThreshold, boolean excludeZero);

    /**
     * The index of the bin whose range holds the value; a value in a gap between two bins goes to
     * the nearer bin. -1 when the value lies outside the whole list.
     */
    int findBinContainingValue(double value);

    /**
     * Removes the single-value bin holding exactly this value, if there is one; returns whether a
     * bin was removed.
     */
    boolean removeBin(double value);

    /**
     * True while every bin holds one distinct value, i.e. the list is the variable's distinct
     * values with their weights.
     */
    boolean isDiscrete();

    /**
     * True when the bins' weights and means are exact: the list is discrete, or its bins were
     * refilled from the data after their bounds were fixed (the exact order statistics pass).
     */
    boolean isExact();

    /**
     * Marks the list as exact (its bins hold the data exactly, e.g. rebuilt in an exact pass) or
     * not; a list of one-value bins is exact either way. Lists that cannot be marked ignore it.
     */
    default void setExact(boolean exact) {
    }

    /**
     * Merges another list with the same bins (same bounds, in the same order) into this one, bin
     * by bin. Returns false, and changes nothing, when the lists differ in size.
     */
    boolean merge(ScaBinList other);

    /**
     * The total weight of all bins.
     */
    double getTotalWeight();
}
