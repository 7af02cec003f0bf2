/*
 * Holds the per-stratum or overall tallies of a lifetime analysis: unweighted counts and
 * whole-number weight sums of records that were conflicted, missing, non-positive, unmapped or
 * excluded, of censored and uncensored records split by kind, plus totals and the largest time
 * seen. Counters grow through the add* methods or are overwritten through setters. merge adds
 * another summary into this one, keeping the larger max time, so partial summaries can be combined
 * in any order. writeObject and readObject move the same fields in one fixed order. calcStatistic
 * then rebuilds the censored totals and the unweighted grand total from the per-kind counts.
 */
package com.qualara.ac.aclifetime.shared;

import com.qualara.ac.acbase.serialization.ACSerializable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LifeTimeBaseSummary implements ACSerializable {
    protected static final long serialVersionUID = 1L;
    /**
     * Each reason has a pair of counters: the name ending in W is a weight sum and the one ending
     * in UW (or with no suffix, for conflicted) is a record count. Weights are held as long, so
     * fractional weights lose their fraction when added.
     */
    protected long conflictedW;
    protected long conflicted;

    protected long missingW;
    protected long missingUW;
    protected long nonpositiveW;
    protected long nonpositiveUW;
    protected long unMappedW;
    protected long unMappedUW;
    protected long excludedW;
    protected long excludedUW;
    /**
     * For censoring, the unw prefix marks the record count and the bare name the weight sum;
     * censored and uncensored together cover every classified record.
     */
    protected long unwCensored;
    protected long censored;
    protected long unwUncensored;
    protected long uncensored;
    protected long unwLeftcensored;
    protected long leftcensored;
    protected long unwRightcensored;
    protected long rightcensored;
    protected long unwIntervalcensored;
    protected long intervalcensored;
    protected long totalUW;
    protected long totalW;
    /**
     * The only non-long field; merge keeps the larger of two values instead of adding them, and it
     * is written last in the stream.
     */
    private double maxtime;

    /**
     * Sets every counter to zero, the same values Java would give the fields anyway, so a new
     * summary is a neutral starting point for merge.
     */
    public LifeTimeBaseSummary() {
        conflictedW = 0;
        conflicted = 0;
        missingW = 0;
        missingUW = 0;
        nonpositiveW = 0;
        nonpositiveUW = 0;
        unMappedW = 0;
        unMappedUW = 0;
        excludedW = 0;
        excludedUW = 0;
        unwCensored = 0;
        censored = 0;
        unwUncensored = 0;
        uncensored = 0;
        unwLeftcensored = 0;
        leftcensored = 0;
        unwRightcensored = 0;
        rightcensored = 0;
        unwIntervalcensored = 0;
        intervalcensored = 0;
        totalW = 0;
        totalUW = 0;
        maxtime = 0;
    }

    @Override
    public void writeObject(DataOutput out) throws IOException {
        out.writeLong(conflictedW);
        out.writeLong(conflicted);
        out.writeLong(missingW);
        out.writeLong(missingUW);
        out.writeLong(nonpositiveW);
        out.writeLong(nonpositiveUW);
        out.writeLong(unMappedW);
        out.writeLong(unMappedUW);
        out.writeLong(excludedW);
        out.writeLong(excludedUW);
        out.writeLong(totalW);
        out.writeLong(totalUW);
        out.writeLong(unwCensored);
        out.writeLong(unwUncensored);
        out.writeLong(unwIntervalcensored);
        out.writeLong(unwLeftcensored);
        out.writeLong(unwRightcensored);
        out.writeLong(censored);
        out.writeLong(uncensored);
        out.writeLong(intervalcensored);
        out.writeLong(leftcensored);
        out.writeLong(rightcensored);
        out.writeDouble(maxtime);
    }

    @Override
    public Object readObject(DataInput in) throws IOException {
        this.conflictedW = in.readLong();
        this.conflicted = in.readLong();
        this.missingW = in.readLong();
        this.missingUW = in.readLong();
        this.nonpositiveW = in.readLong();
        this.nonpositiveUW = in.readLong();
        this.unMappedW = in.readLong();
        this.unMappedUW = in.readLong();
        this.excludedW = in.readLong();
        this.excludedUW = in.readLong();
        this.totalW = in.readLong();
        this.totalUW = in.readLong();
        this.unwCensored = in.readLong();
        this.unwUncensored = in.readLong();
        this.unwIntervalcensored = in.readLong();
        this.unwLeftcensored = in.readLong();
        this.unwRightcensored = in.readLong();
        this.censored = in.readLong();
        this.uncensored = in.readLong();
        this.intervalcensored = in.readLong();
        this.leftcensored = in.readLong();
        this.rightcensored = in.readLong();

        this.maxtime = in.readDouble();
        return this;
    }

    /**
     * Add the counts of another summary to this one and keep the larger max time
     */
    public void merge(LifeTimeBaseSummary to) {
        conflictedW += to.conflictedW;
        conflicted += to.conflicted;
        missingW += to.missingW;
        missingUW += to.missingUW;
        nonpositiveW += to.nonpositiveW;
        nonpositiveUW += to.nonpositiveUW;
        unMappedW += to.unMappedW;
        unMappedUW += to.unMappedUW;
        excludedW += to.excludedW;
        excludedUW += to.excludedUW;
        totalW += to.totalW;
        totalUW += to.totalUW;
        unwCensored += to.unwCensored;
        unwUncensored += to.unwUncensored;
        unwIntervalcensored += to.unwIntervalcensored;
        unwLeftcensored += to.unwLeftcensored;
        unwRightcensored += to.unwRightcensored;
        censored += to.censored;
        uncensored += to.uncensored;
        intervalcensored += to.intervalcensored;
        leftcensored += to.leftcensored;
        rightcensored += to.rightcensored;
        // maxtime is a maximum, not a sum: merging 5.0 into a summary holding 7.5 leaves 7.5, and
        // merging 7.5 into 5.0 gives 7.5.
        if (maxtime < to.maxtime)
            maxtime = to.maxtime;
    }

    /**
     * Overwrites unwCensored, censored and totalUW, so anything set earlier through their add or
     * set methods is replaced. For example, 3 right, 1 left and 2 interval censored records with 4
     * uncensored give unwCensored 6 and totalUW 10. totalW and the weighted uncensored sum are not
     * recomputed.
     */
    public void calcStatistic() {
        unwCensored = unwRightcensored + unwLeftcensored
                + unwIntervalcensored;
        censored = rightcensored + leftcensored + intervalcensored;
        totalUW = unwCensored + unwUncensored;
    }

    /**
     * Add the conflict record weight
     * 
     * @param conflicted
     */
    public void addConflictedW(long conflicted) {
        // Unlike the setters below, each add method adds to the current value, so calling it
        // repeatedly accumulates.
        this.conflictedW += conflicted;
    }

    /**
     * Add the conflict record unweight number
     * 
     * @param conflicted
     */
    public void addConflicted(long conflicted) {
        this.conflicted += conflicted;
    }

    /**
     * Add the missing record weight
     * 
     * @param missing
     */
    public void addMissingW(long missing) {
        this.missingW += missing;
    }

    /**
     * Add the missing record unweight number
     * 
     * @param missing
     */
    public void addMissingUW(long missing) {
        this.missingUW += missing;
    }

    /**
     * Add the nonpositive record weight
     * 
     * @param nonpositive
     */
    public void addNonPositiveW(long nonpositive) {
        this.nonpositiveW += nonpositive;
    }

    /**
     * Add the nonpositive record unweight number
     * 
     * @param nonpositive
     */
    public void addNonPositiveUW(long nonpositive) {
        this.nonpositiveUW += nonpositive;
    }

    /**
     * Add the unmapped record weight
     * 
     * @param unmapped
     */
    public void addUnMappedW(long unmapped) {
        this.unMappedW += unmapped;
    }

    /**
     * Add the unmapped record unweight number
     * 
     * @param unmapped
     */
    public void addUnMappedUW(long unmapped) {
        this.unMappedUW += unmapped;
    }

    /**
     * Add the weighted exclude frequency
     * 
     * @param excludedW
     */
    public void addExcludedW(long excludedW) {
        this.excludedW += excludedW;
    }

    /**
     * Add the unWeighted exclude number
     * 
     * @param excludedUW
     */
    public void addExcludedUW(long excludedUW) {
        this.excludedUW += excludedUW;
    }

    /**
     * Add the unweight censored
     * 
     * @param unwCensored
     */
    public void addUnwCensored(long unwCensored) {
        // A value added here is lost if calcStatistic runs later, because that method rebuilds
        // unwCensored from the three per-kind counts.
        this.unwCensored += unwCensored;
    }

    /**
     * Add the weighted censored
     * 
     * @param censored
     */
    public void addCensored(long censored) {
        // Also replaced by calcStatistic, which sets the weighted censored total to the sum of the
        // right, left and interval weights.
        this.censored += censored;
    }

    /**
     * Add the unweight unCensored
     * 
     * @param unwUncensored
     */
    public void addUnwUncensored(long unwUncensored) {
        this.unwUncensored += unwUncensored;
    }

    /**
     * Add the weighted unCensored
     * 
     * @param uncensored
     */
    public void addUncensored(long uncensored) {
        this.uncensored += uncensored;
    }

    /**
     * @param unwLeftcensored
     *            the unwLeftcensored to add
     */
    public void addUnwLeftcensored(long unwLeftcensored) {
        this.unwLeftcensored += unwLeftcensored;
    }

    /**
     * @param leftcensored
     *            the leftcensored to add
     */
    public void addLeftcensored(long leftcensored) {
        this.leftcensored += leftcensored;
    }

    /**
     * @param unwRightcensored
     *            the unwRightcensored to add
     */
    public void addUnwRightcensored(long unwRightcensored) {
        this.unwRightcensored += unwRightcensored;
    }

    /**
     * @param rightcensored
     *            the rightcensored to add
     */
    public void addRightcensored(long rightcensored) {
        this.rightcensored += rightcensored;
    }

    /**
     * @param unwIntervalcensored
     *            the unwIntervalcensored to add
     */
    public void addUnwIntervalcensored(long unwIntervalcensored) {
        this.unwIntervalcensored += unwIntervalcensored;
    }

    /**
     * @param intervalcensored
     *            the intervalcensored to add
     */
    public void addIntervalcensored(long intervalcensored) {
        this.intervalcensored += intervalcensored;
    }

    /**
     * Add to the total weight
     * 
     * @param totalFrequency
     */
    public void addTotalWeight(long totalFrequency) {
        this.totalW += totalFrequency;
    }

    /**
     * Add to the total unweighted number
     * 
     * @param totalNumber
     */
    public void addTotalUnWeight(long totalNumber) {
        // Also replaced by calcStatistic, which sets totalUW to the censored count plus the
        // uncensored count.
        this.totalUW += totalNumber;
    }

    public long getConflictedW() {
        return this.conflictedW;
    }

    public long getConflicted() {
        return this.conflicted;
    }

    public long getMissingW() {
        return this.missingW;
    }

    public long getMissingUW() {
        return this.missingUW;
    }

    public long getNonPositiveW() {
        return this.nonpositiveW;
    }

    public long getNonPositiveUW() {
        return this.nonpositiveUW;
    }

    public long getUnMappedW() {
        return this.unMappedW;
    }

    public long getUnMappedUW() {
        return this.unMappedUW;
    }

    public void setConflictedW(long conflicted) {
        // Each setter replaces the current value outright, discarding anything accumulated through
        // the matching add method.
        this.conflictedW = conflicted;
    }

    public void setConflicted(long conflicted) {
        this.conflicted = conflicted;
    }

    public void setMissingW(long missing) {
        this.missingW = missing;
    }

    public void setMissingUW(long missing) {
        this.missingUW = missing;
    }

    public void setNonPositiveW(long nonpositive) {
        this.nonpositiveW = nonpositive;
    }

    public void setNonPositiveUW(long nonpositive) {
        this.nonpositiveUW = nonpositive;
    }

    public void setUnMappedW(long unmapped) {
        this.unMappedW = unmapped;
    }

    public void setUnMappedUW(long unmapped) {
        this.unMappedUW = unmapped;
    }

    /**
     * @return the excludedW
     */
    public long getExcludedW() {
        return excludedW;
    }

    /**
     * @param excludedW
     *            the excludedW to set
     */
    public void setExcludedW(long excludedW) {
        this.excludedW = excludedW;
    }

    /**
     * @return the excludedUW
     */
    public long getExcludedUW() {
        return excludedUW;
    }

    /**
     * @param excludedUW
     *            the excludedUW to set
     */
    public void setExcludedUW(long excludedUW) {
        this.excludedUW = excludedUW;
    }

    /**
     * @return the unwCensored
     */
    public long getUnwCensored() {
        return unwCensored;
    }

    /**
     * @return Weighted censored
     */
    public long getwCensored() {
        // Returns the weighted censored sum, the field that calcStatistic rebuilds from the three
        // per-kind weights.
        return censored;
    }

    /**
     * @param unwCensored
     *            the unwCensored to set
     */
    public void setUnwCensored(long unwCensored) {
        // Replaced the next time calcStatistic runs.
        this.unwCensored = unwCensored;
    }

    /**
     * @param censored
     *            the censored to set
     */
    public void setCensored(long censored) {
        this.censored = censored;
    }

    /**
     * @return the unwUncensored
     */
    public long getUnwUncensored() {
        return unwUncensored;
    }

    /**
     * @return Weighted unCensored
     */
    public long getwUncensored() {
        return uncensored;
    }

    /**
     * @param unwUncensored
     *            the unwUnCensored to set
     */
    public void setUnwUncensored(long unwUncensored) {
        this.unwUncensored = unwUncensored;
    }

    /**
     * @param uncensored
     *            the uncensored to set
     */
    public void setUncensored(long uncensored) {
        this.uncensored = uncensored;
    }

    @Override
    public String toString() {
        // Lists only the conflict and exclusion pairs, the two unweighted censoring totals and
        // maxtime; the missing, non-positive, unmapped and weighted censoring counters are left
        // out.
        String result = "conflicted=" + conflicted + ", conflictedW="
                + conflictedW + ", excludedUW=" + excludedUW + ", excludedW="
                + excludedW + ", totalUnwCensored=" + unwCensored
                + ", totalUnwUnCensored=" + unwUncensored + ", maxtime="
                + maxtime + "\n";
        return result;
    }

    /**
     * @return the unwLeftcensored
     */
    public long getUnwLeftcensored() {
        return unwLeftcensored;
    }

    /**
     * @return the leftcensored
     */
    public long getLeftcensored() {
        return leftcensored;
    }

    /**
     * @param unwLeftcensored
     *            the unwLeftcensored to set
     */
    public void setUnwLeftcensored(long unwLeftcensored) {
        this.unwLeftcensored = unwLeftcensored;
    }

    /**
     * @param leftcensored
     *            the leftcensored to set
     */
    public void setLeftcensored(long leftcensored) {
        this.leftcensored = leftcensored;
    }

    /**
     * @return the unwRightcensored
     */
    public long getUnwRightcensored() {
        return unwRightcensored;
    }

    /**
     * @return the rightcensored
     */
    public long getRightcensored() {
        return rightcensored;
    }

    /**
     * @param unwRightcensored
     *            the unwRightcensored to set
     */
    public void setUnwRightcensored(long unwRightcensored) {
        this.unwRightcensored = unwRightcensored;
    }

    /**
     * @param rightcensored
     *            the rightcensored to set
     */
    public void setRightcensored(long rightcensored) {
        this.rightcensored = rightcensored;
    }

    /**
     * @return the unwIntervalcensored
     */
    public long getUnwIntervalcensored() {
        return unwIntervalcensored;
    }

    /**
     * @return the intervalcensored
     */
    public long getIntervalcensored() {
        return intervalcensored;
    }

    /**
     * @param unwIntervalcensored
     *            the unwIntervalcensored to set
     */
    public void setUnwIntervalcensored(long unwIntervalcensored) {
        this.unwIntervalcensored = unwIntervalcensored;
    }

    /**
     * @param intervalcensored
     *            the intervalcensored to set
     */
    public void setIntervalcensored(long intervalcensored) {
        this.intervalcensored = intervalcensored;
    }

    public long getTotalUnWeight() {
        // Holds whatever was set or added last, or the censored plus uncensored count if
        // calcStatistic has run since.
        return totalUW;
    }

    public void setTotalUnWeight(long totalRecordsCount) {
        // Replaced by calcStatistic if that runs afterwards.
        this.totalUW = totalRecordsCount;
    }

    public long getTotalWeight() {
        // Never derived by calcStatistic, so it holds only what was set, added or merged.
        return totalW;
    }

    public void setTotalWeight(long totalFrequency) {
        this.totalW = totalFrequency;
    }

    public double getMaxtime() {
        // Only ever set directly here or raised by merge; none of the add methods touch it.
        return maxtime;
    }

    public void setMaxtime(double maxTime) {
        this.maxtime = maxTime;
    }
}
